package garvaza.px_spec_v2_1.components.se.examples.rmi;

import java.rmi.Remote;

import garvaza.px_spec_v2_1.components.common.sms.SmsCallbackListener;

/**
 * This interface extends the SmsCallbackListener in order to make it usable in a RMI Registry
 * 
 */
public interface RmiSmsCallbackListener extends Remote, SmsCallbackListener{
}
