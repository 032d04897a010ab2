package garvaza.common;

import com.sun.xml.wss.ProcessingContext;
import com.sun.xml.wss.XWSSProcessor;
import com.sun.xml.wss.XWSSProcessorFactory;
import com.sun.xml.wss.XWSSecurityException;

import java.io.InputStream;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;
import javax.xml.ws.WebServiceException;

/**
 * A JAX-WS SOAP handler that applies the XWSS security configuration read from the given stream to
 * each message it handles.
 */
public class SecurityHandler implements SOAPHandler<SOAPMessageContext> {

  private InputStream xwssInputStream;
  private XWSSProcessor xwssProcessor;

  public SecurityHandler(InputStream xwssInputStream) {

    this.xwssInputStream = xwssInputStream;

  }

  public void close(MessageContext context) {
  }

  public boolean handleFault(SOAPMessageContext context) {

    // Returning false stops later handlers from processing the fault.
    return false;

  }

  public boolean handleMessage(SOAPMessageContext context) {

    try {

      // The processor is built from the stream on the first message, not in the constructor, and
      // is reused for later messages. The lock keeps two first messages from both reading the
      // stream.
      synchronized(this) {

        if(this.xwssProcessor == null) {

          XWSSProcessorFactory xwssProcFactory =
            XWSSProcessorFactory.newInstance();
          this.xwssProcessor =
              xwssProcFactory.createProcessorForSecurityConfiguration(
                xwssInputStream, null);

        }

      }

      ProcessingContext processingContext =
        new ProcessingContext();
      processingContext.setSOAPMessage(
        context.getMessage());
      // Outbound messages are secured, inbound ones are verified.
      if((Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY)) {

        xwssProcessor.secureOutboundMessage(processingContext);

      } else {

        xwssProcessor.verifyInboundMessage(processingContext);

      }

    } catch (XWSSecurityException xwssE) {

      xwssE.printStackTrace(System.err);
      // A runtime WebServiceException stops the handler chain and carries the XWSS error to the
      // caller.
      throw new WebServiceException(xwssE);

    }

    return true;

  }

  public Set<QName> getHeaders() {

    return null;

  }

}
