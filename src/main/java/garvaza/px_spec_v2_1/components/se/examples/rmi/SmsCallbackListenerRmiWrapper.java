/*
 * Forwards each SMS callback to a remote listener found in an RMI registry under the callback's
 * correlator. The static port must be set before the first callback, because each instance locates
 * the registry once, on first use, and keeps that stub. A correlator with no binding is reported
 * on standard output, and other failures are printed to standard error instead of being thrown.
 */
package garvaza.px_spec_v2_1.components.se.examples.rmi;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import garvaza.px_spec_v2_1.components.common.DeliveryInfoBean;
import garvaza.px_spec_v2_1.components.common.sms.SmsCallbackListener;
import garvaza.px_spec_v2_1.components.common.sms.SmsMessageInfoBean;

/**
 * This class is used as a resource to our application context in order to be able to invoke
 * callbacks on the RMI-instance with the same correlator
 * 
 */
public class SmsCallbackListenerRmiWrapper implements SmsCallbackListener {

    /**
     * Read only when an instance first locates its registry, so changing it later does not affect
     * an instance that already holds a stub.
     */
    public static int port;
    private Registry registry;

    /*
     * (non-Javadoc)
     * @see garvaza.px_spec_v2_1.components.common.sms.SmsCallbackListener#notifySmsDeliveryStatus(garvaza.px_spec_v2_1.components.common.DeliveryInfoBean)
     */
    @Override
    public void notifySmsDeliveryStatus(DeliveryInfoBean deliveryInfoBean) throws RemoteException {

        try {
            System.out.println("\nParlay X GW -> App Received an SMS delivery status callback");
            
            if(registry == null){
                // getRegistry only builds a stub without contacting the registry, so an
                // unreachable registry shows up as an exception from the lookup below.
                registry = LocateRegistry.getRegistry(port);
            }
            
            // Extract the callback listener with lookup in the RMI registry with
            // correlator as the ID
            SmsCallbackListener listener = (SmsCallbackListener) registry.lookup(deliveryInfoBean.getCallbackCorrelator());
            System.out.println("\tRedirecting callback to RMI listener");
            listener.notifySmsDeliveryStatus(deliveryInfoBean);

        } catch (NotBoundException ex) {
            System.out.println("Received a callback with unknown correlator: " + deliveryInfoBean.getCallbackCorrelator());
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
    }

    @Override
    public void notifySmsReception(SmsMessageInfoBean smsMessageInfoBean) throws Exception {
        try {
            
            if(registry == null){
                registry = LocateRegistry.getRegistry(port);
            }
            
            // A correlator that was never bound, or was already unbound after its delivery
            // notification, ends in the NotBoundException branch.
            SmsCallbackListener listener = (SmsCallbackListener) registry.lookup(smsMessageInfoBean.getCallbackCorrelator());
            listener.notifySmsReception(smsMessageInfoBean);

        } catch (NotBoundException ex) {
            System.out.println("Received a callback with unknown correlator: " + smsMessageInfoBean.getCallbackCorrelator());

        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
    }
}
