/*
 * Contract for receiving MMS delivery receipts and incoming MMS messages, passed as the bean types
 * of this package. Either method may throw any exception to its caller.
 */
package garvaza.px_spec_v2_1.components.common.mms;

import garvaza.common.WsListener;
import garvaza.px_spec_v2_1.components.common.DeliveryInfoBean;

@WsListener
public interface MmsCallbackListener {
    
    /**
     * 指示通知验证了发送给一个或多个终端的一条MMS消息的交付状态。此消息从Short Message Service Center（SMSC）路由到您的业务应用程序。
     * 
     * @param deliveryInfo
     */
    public void notifyMessageDeliveryReceipt(DeliveryInfoBean deliveryInfo) throws Exception;

    /**
     * 指示从您的业务应用程序在传入MMS消息路由。
     * @param messageInfo
     */
    public void notifyMessageReception(MmsMessageInfoBean messageInfo) throws Exception;

}
