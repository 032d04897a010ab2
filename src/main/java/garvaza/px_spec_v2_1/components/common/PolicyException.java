/*
 * A checked exception that carries a message and a cause. When the cause has a public getFaultInfo
 * method that returns the common schema PolicyException, the constructor copies that fault's
 * message id, text and variables into its own fields.
 */
package garvaza.px_spec_v2_1.components.common;

import java.lang.reflect.Method;
import java.util.List;

public class PolicyException extends Exception {

    private static final long serialVersionUID = -901234892345L;

    private String messageId;

    private String text;

    private List<String> variables;

    /**
     * @param message
     * @param t
     */
    public PolicyException(String message, Throwable t) {
        super(message, t);
        // Any failure here leaves messageId, text and variables null, and construction still
        // succeeds. Failures include a null cause, a cause without getFaultInfo, fault info of
        // another type, or an exception thrown by the call; each is printed to standard error.
        try {
            // WARN: using reflection
            Class cl = t.getClass();
            Method method = cl.getMethod("getFaultInfo");
            org.csapi.schema.parlayx.common.v2_1.PolicyException itsPolicyException = (org.csapi.schema.parlayx.common.v2_1.PolicyException) method.invoke(t);
            if (itsPolicyException != null) {
                this.messageId = itsPolicyException.getMessageId();
                this.text = itsPolicyException.getText();
                // The variables list is kept as the same reference the fault info returned.
                this.variables = itsPolicyException.getVariables();
            }
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
    }

    /**
     * @return the messageId
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * @return the variables
     */
    public List<String> getVariables() {
        return variables;
    }

}
