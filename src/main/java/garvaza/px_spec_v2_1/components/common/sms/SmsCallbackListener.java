/*
 * Contract for receiving SMS delivery status reports and incoming SMS messages, passed as the bean
 * types of this package. Either method may throw any exception to its caller.
 */
package garvaza.px_spec_v2_1.components.common.sms;

import garvaza.common.WsListener;
import garvaza.px_spec_v2_1.components.common.DeliveryInfoBean;

@WsListener
public interface SmsCallbackListener {
    
    /**
     * 指示通知验证了发送给一个或多个终端的一条SMS的交付状态。此消息从Short Message Service Center（SMSC）路由到您的业务应用程序。
     * @param deliveryInfo
     */
    public void notifySmsDeliveryStatus(DeliveryInfoBean deliveryInfo) throws Exception;

    /**
     * 指示从您的业务应用程序通知表示传入短信路由。
     * @param messageInfo
     */
    public void notifySmsReception(SmsMessageInfoBean messageInfo) throws Exception;

}
