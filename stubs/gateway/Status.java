/*
 * Answers terminal status queries and notifications from the statuses fixed in the settings, so a
 * terminal's status never changes while the gateway runs, unlike a real network's. A notification
 * checks its addresses every frequency through Notifications, and calls the application back only
 * when at least one address has a status among the criteria.
 */
package gateway;

import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;

import org.csapi.schema.parlayx.common.v2_1.RetrievalStatus;
import org.csapi.schema.parlayx.common.v2_1.SimpleReference;
import org.csapi.schema.parlayx.common.v2_1.TimeMetric;
import org.csapi.schema.parlayx.terminal_status.v2_2.StatusData;
import org.csapi.schema.parlayx.terminal_status.v2_2.StatusInformation;
import org.csapi.wsdl.parlayx.terminal_status.notification.v2_2.service.TerminalStatusNotification;
import org.csapi.wsdl.parlayx.terminal_status.notification.v2_2.service.TerminalStatusNotificationService;
import org.csapi.wsdl.parlayx.terminal_status.notification_manager.v2_2.service.TerminalStatusNotificationManager;
import org.csapi.wsdl.parlayx.terminal_status.v2_2.service.ServiceException;
import org.csapi.wsdl.parlayx.terminal_status.v2_2.service.TerminalStatus;

/**
 * Stands in for an operator's Parlay X gateway: its terminal status services, answered from the
 * terminals' statuses in the settings.
 */
public class Status {

    private final ParlayXGateway gateway;
    private final Notifications notifications;

    Status(ParlayXGateway gateway) {
        this.gateway = gateway;
        this.notifications = new Notifications(gateway);
        gateway.publish("path.ts", new Service());
        gateway.publish("path.ts.notification.manager", new NotificationManager());
    }

    /** The status of a terminal, or null for an address that no terminal has. */
    private org.csapi.schema.parlayx.terminal_status.v2_2.Status status(String address) {
        ParlayXGateway.Terminal terminal = address == null ? null : gateway.terminals.get(address);
        return terminal == null ? null : terminal.status;
    }

    private TerminalStatusNotification port(SimpleReference reference) {
        return ParlayXGateway.callbackPort(new TerminalStatusNotificationService().getTerminalStatusNotification(),
                reference.getEndpoint());
    }

    private Runnable statusEnd(final SimpleReference reference) {
        return () -> port(reference).statusEnd(reference.getCorrelator());
    }

    @WebService(endpointInterface = "org.csapi.wsdl.parlayx.terminal_status.v2_2.service.TerminalStatus",
                targetNamespace = "http://www.csapi.org/wsdl/parlayx/terminal_status/v2_2/service",
                serviceName = "TerminalStatusService", portName = "TerminalStatus",
                wsdlLocation = "wsdl/px_spec_v2_1/parlayx_terminal_status_service_2_2.wsdl")
    public class Service implements TerminalStatus {

        public org.csapi.schema.parlayx.terminal_status.v2_2.Status getStatus(String address) throws ServiceException {
            org.csapi.schema.parlayx.terminal_status.v2_2.Status status = status(address);
            if (status == null) {
                org.csapi.schema.parlayx.common.v2_1.ServiceException fault = ParlayXGateway.invalidInput("address", address);
                throw new ServiceException(fault.getText(), fault);
            }
            return status;
        }

        public List<StatusData> getStatusForGroup(List<String> addresses) {
            List<StatusData> data = new ArrayList<StatusData>();
            for (String address : addresses) {
                StatusData statusData = new StatusData();
                statusData.setAddress(address);
                statusData.setCurrentStatus(status(address));
                if (statusData.getCurrentStatus() == null) {
                    statusData.setReportStatus(RetrievalStatus.NOT_RETRIEVED);
                    statusData.setErrorInformation(ParlayXGateway.unknownAddress(address));
                } else {
                    statusData.setReportStatus(RetrievalStatus.RETRIEVED);
                }
                data.add(statusData);
            }
            return data;
        }

    }

    @WebService(endpointInterface = "org.csapi.wsdl.parlayx.terminal_status.notification_manager.v2_2.service.TerminalStatusNotificationManager",
                targetNamespace = "http://www.csapi.org/wsdl/parlayx/terminal_status/notification_manager/v2_2/service",
                serviceName = "TerminalStatusNotificationManagerService", portName = "TerminalStatusNotificationManager",
                wsdlLocation = "wsdl/px_spec_v2_1/parlayx_terminal_status_notification_manager_service_2_2.wsdl")
    public class NotificationManager implements TerminalStatusNotificationManager {

        /**
         * Every check sends the terminals whose status is among the criteria; the notification
         * ends after count of them.
         */
        public void startNotification(final SimpleReference reference, final List<String> addresses,
                final List<org.csapi.schema.parlayx.terminal_status.v2_2.Status> criteria, boolean checkImmediately,
                TimeMetric frequency, TimeMetric duration, int count) {
            Runnable check = () -> {
                List<StatusInformation> matching = new ArrayList<StatusInformation>();
                for (String address : addresses) {
                    if (criteria.contains(status(address))) {
                        StatusInformation information = new StatusInformation();
                        information.setAddress(address);
                        information.setCurrentStatus(status(address));
                        matching.add(information);
                    }
                }
                if (!matching.isEmpty() && notifications.isRunning(reference.getCorrelator())) {
                    port(reference).statusNotification(reference.getCorrelator(), matching);
                    notifications.notified(reference.getCorrelator());
                }
            };
            notifications.start(reference.getCorrelator(), check, checkImmediately, frequency, duration, count,
                    statusEnd(reference));
        }

        /** Stops the notification without a statusEnd. */
        public void endNotification(String correlator)
                throws org.csapi.wsdl.parlayx.terminal_status.notification_manager.v2_2.service.ServiceException {
            if (!notifications.stop(correlator)) {
                org.csapi.schema.parlayx.common.v2_1.ServiceException fault = ParlayXGateway.invalidInput("correlator", correlator);
                throw new org.csapi.wsdl.parlayx.terminal_status.notification_manager.v2_2.service.ServiceException(
                        fault.getText(), fault);
            }
        }

    }

}
