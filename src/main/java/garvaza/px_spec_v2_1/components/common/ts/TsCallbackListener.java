/*
 * Callback contract for terminal status: a batch of TsInfoBean results, an error bean, and an end
 * signal carrying the correlator.
 */
package garvaza.px_spec_v2_1.components.common.ts;

import java.util.List;

import garvaza.common.WsListener;

@WsListener
public interface TsCallbackListener {
    void statusEnd(String correlator) throws Exception;

    void statusNotification(List<TsInfoBean> tsInfoBeanList) throws Exception;

    void statusError(TsServiceErrorInfoBean tsServiceErrorInfoBean) throws Exception;
}
