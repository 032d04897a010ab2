/*
 * Callback contract for terminal location notifications: per-terminal results tagged with a
 * correlator and the ENTERING/LEAVING criterion, an error bean, and an end signal for a
 * correlator; RunGeographicalLocation implements it.
 */
package garvaza.px_spec_v2_1.components.common.tl;

import java.util.List;

import garvaza.common.WsListener;

@WsListener
public interface TlCallbackListener {

    public void locationNotification(String correlator, List<ExtendedLocationInfoBean> extendedLocationInfoBeanList, Criteria enteringLeavingCriteria) throws Exception;

    public void locationError(TlServiceErrorInfoBean tlServiceErrorInfoBean) throws Exception;

    public void locationEnd(String correlator) throws Exception;

}
