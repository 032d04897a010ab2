/*
 * Sends one text message through a Parlay X send-SMS gateway at a fixed local address and prints
 * the message id the gateway returns. Sender, text and the single recipient are set on the bean
 * before the send call.
 */
package garvaza.px_spec_v2_1.components.se.examples;

import java.util.List;
import java.util.Vector;

import garvaza.px_spec_v2_1.components.common.PolicyException;
import garvaza.px_spec_v2_1.components.common.ServiceException;
import garvaza.px_spec_v2_1.components.se.sms_send_service_2_2.SendSmsBean;

/**
 *
 * This is a simple example on how to send an sms to one receipient.
 *
 */
public class RunSimpleSendSms {

    public static void main(String[] args)  throws ServiceException, PolicyException {

        String parlayxGatewayUrl = "http://localhost:8080/parlayx_gateway/ParlayXSmsAccess/services/SendSms";
        
        System.out.println("Using hardcoded Parlay X gateway url: " + parlayxGatewayUrl);
        List <String> toAddresses = new Vector<>();
        toAddresses.add("tel:46701234567");

        // Only the gateway URL is supplied; every other constructor argument is passed as null or
        // false.
        SendSmsBean sendSmsBean = new SendSmsBean(parlayxGatewayUrl, null, false, null, null, null);
        sendSmsBean.setFromAddress("46707654321");
        sendSmsBean.setMessageText("Hello World!");
        sendSmsBean.setToAddresses(toAddresses);
        // The request is built from the sender, text and recipient list set above, so those
        // setters must run before this call.
        sendSmsBean.sendSms();

        // Nothing is printed when no id comes back, and exceptions from the send leave main
        // through its throws clause.
        if(sendSmsBean.getMessageId() != null) {
            System.out.println("Sms sucessfully sent. Message id: " + sendSmsBean.getMessageId());
        }

    }

}
