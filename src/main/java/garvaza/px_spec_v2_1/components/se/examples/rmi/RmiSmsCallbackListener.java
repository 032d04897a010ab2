package garvaza.px_spec_v2_1.components.se.examples.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

import garvaza.px_spec_v2_1.components.common.DeliveryInfoBean;
import garvaza.px_spec_v2_1.components.common.sms.SmsCallbackListener;
import garvaza.px_spec_v2_1.components.common.sms.SmsMessageInfoBean;

/**
 * This interface extends the SmsCallbackListener in order to make it usable in a RMI Registry.
 * Its methods are declared again here, so that the RMI stub calls them as remote methods.
 * 
 */
public interface RmiSmsCallbackListener extends Remote, SmsCallbackListener{

    public void notifySmsDeliveryStatus(DeliveryInfoBean deliveryInfo) throws RemoteException;

    public void notifySmsReception(SmsMessageInfoBean messageInfo) throws RemoteException;

}
