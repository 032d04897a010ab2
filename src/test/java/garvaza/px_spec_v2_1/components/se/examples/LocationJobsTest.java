/*
 * Checks the terminal location example programs and beans against the gateway held by the class
 * rule. The first four tests launch the Run* programs in a child JVM, using settings built from
 * tl.properties plus overrides, and look for fixed text in what they print. The last two drive the
 * location and notification beans directly. Most bean calls run once on the original, are repeated
 * on a StandIn.copy of it, and the results are asserted on the copy. Failures are checked through
 * the ServiceException's message id or variables, or as a WebServiceException when the security
 * stream fails.
 */
package garvaza.px_spec_v2_1.components.se.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import javax.xml.ws.WebServiceException;

import org.junit.ClassRule;
import org.junit.Test;

import garvaza.px_spec_v2_1.components.common.ServiceException;
import garvaza.px_spec_v2_1.components.common.TimeMetric;
import garvaza.px_spec_v2_1.components.common.TimeMetrics;
import garvaza.px_spec_v2_1.components.common.tl.Criteria;
import garvaza.px_spec_v2_1.components.common.tl.ExtendedLocationInfoBean;
import garvaza.px_spec_v2_1.components.common.tl.RetrievalStatus;
import garvaza.px_spec_v2_1.components.se.terminal_location_notification_manager_service_2_3.StartGeographicalNotificationBean;
import garvaza.px_spec_v2_1.components.se.terminal_location_notification_manager_service_2_3.StartPeriodicNotificationBean;
import garvaza.px_spec_v2_1.components.se.terminal_location_notification_manager_service_2_3.StopGeographicalNotificationBean;
import garvaza.px_spec_v2_1.components.se.terminal_location_notification_manager_service_2_3.StopPeriodicNotificationBean;
import garvaza.px_spec_v2_1.components.se.terminal_location_service_2_2.GetTerminalDistanceBean;
import garvaza.px_spec_v2_1.components.se.terminal_location_service_2_2.GetTerminalLocationBean;
import garvaza.px_spec_v2_1.components.se.terminal_location_service_2_2.GetTerminalLocationForGroupBean;

public class LocationJobsTest {

    /**
     * As a ClassRule it is set up once before the first test and torn down after the last, so
     * every test here shares one gateway and its URLs and settings.
     */
    @ClassRule
    public static final StandIn gateway = new StandIn();

    @Test
    public void runGetTerminalLocationForOneAddressAndAGroup() throws Exception {
        // The first run uses the single-address settings. The second run sets tl.use.group=true,
        // so the same program is checked on its group branch and prints a result for each address.
        String one = StandIn.runInChildJvm(RunGetTerminalLocation.class,
                gateway.settings("tl.properties", "tl.adresses.group"));
        // The expected text includes the tab indents and newlines the program prints, so any
        // change to that layout breaks the match.
        assertTrue(one, one.contains("\tLatitude 59.3326\n\tLongitude 18.0649"));
        String group = StandIn.runInChildJvm(RunGetTerminalLocation.class,
                gateway.settings("tl.properties", "tl.use.group=true"));
        assertTrue(group, group.contains("address tel:46707654321 was: \n\tAccuracy 50\n\tAltitude 15.0"));
    }

    @Test
    public void runGetTerminalDistanceMeasuresFromThePoint() throws Exception {
        String out = StandIn.runInChildJvm(RunGetTerminalDistance.class, gateway.settings("tl.properties"));
        // The program prints the point it measured from together with the distance, so one match
        // checks both the inputs and the 423 meter result.
        assertTrue(out, out.contains("distance from latitude 59.3293 and longitude 18.0686 is 423 meters"));
    }

    @Test
    public void runPeriodicLocationQuitsOnTheEnd() throws Exception {
        // A frequency of 1 unit and a duration of 3 units keep the periodic run short, so it sees
        // at least one notification and then the end notification before it quits.
        String out = StandIn.runInChildJvm(RunPeriodicLocation.class, gateway.settings("tl.properties",
                "tl.frequency.units=1", "tl.duration.units=3"));
        int notification = out.indexOf("Received a new location notification");
        // Requiring an index greater than 0 rules out a missing line (-1). The end notification
        // must also appear after the first location notification, so the order of the two is
        // checked, not just that both appear.
        assertTrue(out, notification > 0 && out.indexOf("Received a location end notification") > notification);
        assertTrue(out, out.contains("Quitting..."));
    }

    @Test
    public void runGeographicalLocationSeesTheTerminalEnter() throws Exception {
        String out = StandIn.runInChildJvm(RunGeographicalLocation.class, gateway.settings("tl.properties"));
        assertTrue(out, out.contains("EnteringLeaving criteria was: ENTERING\n\tTerminal tel:46701234567"));
        assertTrue(out, out.contains("Quitting..."));
    }

    @Test
    public void locationBeansAnswerFromTheTerminals() throws Exception {
        GetTerminalLocationBean location = new GetTerminalLocationBean(gateway.url("path.tl"), null, null);
        location.setAddress("tel:46709999999");
        location.getLocation();
        // The result is asserted only after the copy makes its own call, so the copy must still
        // reach the gateway.
        location = StandIn.copy(location);
        location.getLocation();
        assertEquals(57.7089f, location.getLocationInfoBean().getLatitude(), 0.0001f);

        GetTerminalLocationForGroupBean group = new GetTerminalLocationForGroupBean(gateway.url("path.tl"), null, null);
        // tel:1 is a terminal the gateway does not know. For a group this does not throw; it is
        // reported in that address's own entry.
        group.setAddresses(Arrays.asList("tel:46708888888", "tel:1"));
        group.getLocation();
        group = StandIn.copy(group);
        group.getLocation();
        List<ExtendedLocationInfoBean> found = group.getExtendedLocationInfoBeanList();
        // The entries follow the order of the request. Index 0 is the known terminal. Index 1, the
        // unknown one, has status NOT_RETRIEVED, error id SVC0002 and no timestamp.
        assertEquals(RetrievalStatus.RETRIEVED, found.get(0).getReportStatus());
        assertEquals(13.0038f, found.get(0).getLongitude(), 0.0001f);
        assertEquals(RetrievalStatus.NOT_RETRIEVED, found.get(1).getReportStatus());
        assertEquals("SVC0002", found.get(1).getErrorMessageId());
        assertNull(found.get(1).getTimestamp());

        GetTerminalDistanceBean distance = new GetTerminalDistanceBean(gateway.url("path.tl"), null, null);
        distance.setAddress("tel:46709999999");
        distance.setLatitude(59.3293f);
        distance.setLongitude(18.0686f);
        distance.getDistance();
        distance = StandIn.copy(distance);
        distance.getDistance();
        assertEquals(396, distance.getDistanceInfo() / 1000);
        // Reusing the copied bean with the unknown terminal shows the difference from the group
        // call: a single distance request throws instead of reporting a status.
        distance.setAddress("tel:1");
        try {
            distance.getDistance();
            fail("unknown terminal measured");
        } catch (ServiceException e) {
            assertEquals("SVC0002", e.getMessageId());
        }
    }

    @Test
    public void notificationBeansStartAndStop() throws Exception {
        TimeMetric minute = new TimeMetric();
        minute.setMetric(TimeMetrics.MINUTE);
        minute.setUnits(1);
        // The callback URL is not served in this test. Only starting and stopping the
        // notifications is checked here, not their delivery.
        StartPeriodicNotificationBean periodic = new StartPeriodicNotificationBean(
                gateway.url("path.tl.notification.manager"), null, "http://127.0.0.1:1/none", "p1", null);
        periodic.setNotificationAddresses(Arrays.asList("tel:46701234567"));
        periodic.setFrequency(minute);
        periodic.startNotification();
        periodic = StandIn.copy(periodic);
        // The copy gets a new correlator before it starts again, so two periodic notifications, p1
        // and p2, are running, and each is stopped below by its own correlator.
        periodic.setCallbackCorrelator("p2");
        periodic.startNotification();
        StartGeographicalNotificationBean geographical = new StartGeographicalNotificationBean(
                gateway.url("path.tl.notification.manager"), null, "http://127.0.0.1:1/none", "g1", null);
        geographical.setNotificationAddresses(Arrays.asList("tel:46701234567"));
        geographical.setCriteria(Criteria.LEAVING);
        geographical.setFrequency(minute);
        geographical.startNotification();
        geographical = StandIn.copy(geographical);
        geographical.setCallbackCorrelator("g2");
        geographical.startNotification();

        StopPeriodicNotificationBean stopPeriodic = new StopPeriodicNotificationBean(
                gateway.url("path.tl.notification.manager"), null, null);
        stopPeriodic.setCallbackCorrelator("p1");
        stopPeriodic.stopNotification();
        stopPeriodic = StandIn.copy(stopPeriodic);
        stopPeriodic.setCallbackCorrelator("p2");
        stopPeriodic.stopNotification();
        StopGeographicalNotificationBean stopGeographical = new StopGeographicalNotificationBean(
                gateway.url("path.tl.notification.manager"), null, null);
        stopGeographical.setCallbackCorrelator("g1");
        stopGeographical.stopNotification();
        stopGeographical = StandIn.copy(stopGeographical);
        stopGeographical.setCallbackCorrelator("g2");
        stopGeographical.stopNotification();
        // g2 has just been stopped, so stopping it again must fail. The exception names the
        // correlator in its variables.
        try {
            stopGeographical.stopNotification();
            fail("stopped notification stopped again");
        } catch (ServiceException e) {
            assertEquals(Arrays.asList("correlator g2"), e.getVariables());
        }

        // Construction takes the failing security stream without complaint. The failure is
        // expected only when startNotification runs, and as a WebServiceException rather than a
        // ServiceException.
        periodic = new StartPeriodicNotificationBean(
                gateway.url("path.tl.notification.manager"), StandIn.failingStream(), "http://127.0.0.1:1/none", "p3", null);
        periodic.setNotificationAddresses(Arrays.asList("tel:46701234567"));
        periodic.setFrequency(minute);
        geographical = new StartGeographicalNotificationBean(
                gateway.url("path.tl.notification.manager"), StandIn.failingStream(), "http://127.0.0.1:1/none", "g3", null);
        geographical.setNotificationAddresses(Arrays.asList("tel:46701234567"));
        geographical.setCriteria(Criteria.LEAVING);
        geographical.setFrequency(minute);
        try {
            periodic.startNotification();
            fail("periodic notification started without its security configuration");
        } catch (WebServiceException e) {
            // expected
        }
        try {
            geographical.startNotification();
            fail("geographical notification started without its security configuration");
        } catch (WebServiceException e) {
            // expected
        }
    }

}
