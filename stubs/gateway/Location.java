package gateway;

import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;

import org.csapi.schema.parlayx.common.v2_1.RetrievalStatus;
import org.csapi.schema.parlayx.common.v2_1.SimpleReference;
import org.csapi.schema.parlayx.common.v2_1.TimeMetric;
import org.csapi.schema.parlayx.terminal_location.v2_2.DelayTolerance;
import org.csapi.schema.parlayx.terminal_location.v2_2.EnteringLeavingCriteria;
import org.csapi.schema.parlayx.terminal_location.v2_2.LocationData;
import org.csapi.schema.parlayx.terminal_location.v2_2.LocationInfo;
import org.csapi.wsdl.parlayx.terminal_location.notification.v2_2.service.TerminalLocationNotification;
import org.csapi.wsdl.parlayx.terminal_location.notification.v2_2.service.TerminalLocationNotificationService;
import org.csapi.wsdl.parlayx.terminal_location.notification_manager.v2_3.service.TerminalLocationNotificationManager;
import org.csapi.wsdl.parlayx.terminal_location.v2_2.service.ServiceException;
import org.csapi.wsdl.parlayx.terminal_location.v2_2.service.TerminalLocation;

/**
 * Stands in for an operator's Parlay X gateway: its terminal location services, answered from the
 * terminals' positions in the settings.
 */
public class Location {

    private static final double EARTH_RADIUS_METRES = 6371000;

    private final ParlayXGateway gateway;
    private final Notifications notifications;

    Location(ParlayXGateway gateway) {
        this.gateway = gateway;
        this.notifications = new Notifications(gateway);
        gateway.publish("path.tl", new Service());
        gateway.publish("path.tl.notification.manager", new NotificationManager());
    }

    /** The great-circle distance in metres between a terminal and a point. */
    static double distance(ParlayXGateway.Terminal terminal, double latitude, double longitude) {
        double dLatitude = Math.toRadians(latitude - terminal.latitude);
        double dLongitude = Math.toRadians(longitude - terminal.longitude);
        double a = Math.pow(Math.sin(dLatitude / 2), 2) + Math.cos(Math.toRadians(terminal.latitude))
                * Math.cos(Math.toRadians(latitude)) * Math.pow(Math.sin(dLongitude / 2), 2);
        return 2 * EARTH_RADIUS_METRES * Math.asin(Math.sqrt(a));
    }

    private ParlayXGateway.Terminal terminal(String address) throws ServiceException {
        ParlayXGateway.Terminal terminal = address == null ? null : gateway.terminals.get(address);
        if (terminal == null) {
            org.csapi.schema.parlayx.common.v2_1.ServiceException fault = ParlayXGateway.invalidInput("address", address);
            throw new ServiceException(fault.getText(), fault);
        }
        return terminal;
    }

    static LocationInfo position(ParlayXGateway.Terminal terminal) {
        LocationInfo position = new LocationInfo();
        position.setLatitude(terminal.latitude);
        position.setLongitude(terminal.longitude);
        position.setAltitude(terminal.altitude);
        position.setAccuracy(terminal.accuracy);
        position.setTimestamp(ParlayXGateway.now());
        return position;
    }

    LocationData data(String address) {
        LocationData data = new LocationData();
        data.setAddress(address);
        ParlayXGateway.Terminal terminal = gateway.terminals.get(address);
        if (terminal == null) {
            data.setReportStatus(RetrievalStatus.NOT_RETRIEVED);
            data.setErrorInformation(ParlayXGateway.unknownAddress(address));
        } else {
            data.setReportStatus(RetrievalStatus.RETRIEVED);
            data.setCurrentLocation(position(terminal));
        }
        return data;
    }

    private TerminalLocationNotification port(SimpleReference reference) {
        return ParlayXGateway.callbackPort(new TerminalLocationNotificationService().getTerminalLocationNotification(),
                reference.getEndpoint());
    }

    private Runnable locationEnd(final SimpleReference reference) {
        return () -> port(reference).locationEnd(reference.getCorrelator());
    }

    @WebService(endpointInterface = "org.csapi.wsdl.parlayx.terminal_location.v2_2.service.TerminalLocation",
                targetNamespace = "http://www.csapi.org/wsdl/parlayx/terminal_location/v2_2/service",
                serviceName = "TerminalLocationService", portName = "TerminalLocation",
                wsdlLocation = "wsdl/px_spec_v2_1/parlayx_terminal_location_service_2_2.wsdl")
    public class Service implements TerminalLocation {

        /**
         * The accuracy, maximum age, response time and delay tolerance arguments are ignored, so
         * the stored position is returned at once, stamped with the current time. A Parlay X
         * gateway weighs these arguments when it locates the terminal.
         */
        public LocationInfo getLocation(String address, int requestedAccuracy, int acceptableAccuracy,
                TimeMetric maximumAge, TimeMetric responseTime, DelayTolerance tolerance) throws ServiceException {
            return position(terminal(address));
        }

        public int getTerminalDistance(String address, float latitude, float longitude) throws ServiceException {
            return (int) Math.round(distance(terminal(address), latitude, longitude));
        }

        public List<LocationData> getLocationForGroup(List<String> addresses, int requestedAccuracy,
                int acceptableAccuracy, TimeMetric maximumAge, TimeMetric responseTime, DelayTolerance tolerance) {
            List<LocationData> data = new ArrayList<LocationData>();
            for (String address : addresses) {
                data.add(data(address));
            }
            return data;
        }

    }

    @WebService(endpointInterface = "org.csapi.wsdl.parlayx.terminal_location.notification_manager.v2_3.service.TerminalLocationNotificationManager",
                targetNamespace = "http://www.csapi.org/wsdl/parlayx/terminal_location/notification_manager/v2_3/service",
                serviceName = "TerminalLocationNotificationManagerService", portName = "TerminalLocationNotificationManager",
                wsdlLocation = "wsdl/px_spec_v2_1/parlayx_terminal_location_notification_manager_service_2_3.wsdl")
    public class NotificationManager implements TerminalLocationNotificationManager {

        /**
         * Notifies each terminal inside the circle for ENTERING, or outside it for LEAVING, and
         * ends after count notifications.
         */
        public void startGeographicalNotification(final SimpleReference reference, final List<String> addresses,
                final float latitude, final float longitude, final float radius, float trackingAccuracy,
                final EnteringLeavingCriteria criteria, boolean checkImmediate, TimeMetric frequency,
                TimeMetric duration, int count) {
            // trackingAccuracy is ignored. A terminal counts as inside when it is within radius
            // metres of the point, by the same distance that getTerminalDistance rounds, and
            // unknown addresses never trigger a notification.
            Runnable check = () -> {
                for (String address : addresses) {
                    ParlayXGateway.Terminal terminal = gateway.terminals.get(address);
                    boolean inside = terminal != null && distance(terminal, latitude, longitude) <= radius;
                    if (terminal != null && inside == (criteria == EnteringLeavingCriteria.ENTERING)
                            && notifications.isRunning(reference.getCorrelator())) {
                        List<LocationData> data = new ArrayList<LocationData>();
                        data.add(data(address));
                        port(reference).locationNotification(reference.getCorrelator(), data, criteria);
                        notifications.notified(reference.getCorrelator());
                    }
                }
            };
            notifications.start(reference.getCorrelator(), check, checkImmediate, frequency, duration, count,
                    locationEnd(reference));
        }

        /** Sends the addresses' location data every frequency until the duration is over. */
        public void startPeriodicNotification(final SimpleReference reference, final List<String> addresses,
                int requestedAccuracy, TimeMetric frequency, TimeMetric duration) {
            Runnable report = () -> {
                List<LocationData> data = new ArrayList<LocationData>();
                for (String address : addresses) {
                    data.add(data(address));
                }
                port(reference).locationNotification(reference.getCorrelator(), data, null);
            };
            notifications.start(reference.getCorrelator(), report, false, frequency, duration, 0, locationEnd(reference));
        }

        public void endNotification(String correlator)
                throws org.csapi.wsdl.parlayx.terminal_location.notification_manager.v2_3.service.ServiceException {
            if (!notifications.stop(correlator)) {
                org.csapi.schema.parlayx.common.v2_1.ServiceException fault = ParlayXGateway.invalidInput("correlator", correlator);
                throw new org.csapi.wsdl.parlayx.terminal_location.notification_manager.v2_3.service.ServiceException(
                        fault.getText(), fault);
            }
        }

    }

}
