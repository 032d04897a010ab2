package garvaza.px_spec_v2_1.components.se.examples;

import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;

import garvaza.px_spec_v2_1.components.se.terminal_status_notification_manager_service_2_2.StartTerminalStatusNotificationBean;
import garvaza.px_spec_v2_1.components.se.terminal_status_notification_manager_service_2_2.StopTerminalStatusNotificationBean;
import garvaza.px_spec_v2_1.components.se.terminal_status_service_2_2.GetTerminalStatusBean;
import garvaza.px_spec_v2_1.components.se.terminal_status_service_2_2.GetTerminalStatusForGroupBean;

public class StatusJobsTest {

    @ClassRule
    public static final StandIn gateway = new StandIn();

    @Test
    public void runTerminalStatusForOneAddressAndAGroup() throws Exception {
        // ts.properties is used as shipped, with only the gateway and callback ports rewritten. If
        // the child JVM is still running after 90 seconds it is killed, and whatever it printed so
        // far is still checked.
        String one = StandIn.runInChildJvm(RunTerminalStatus.class, gateway.settings("ts.properties"));
        assertTrue(one, one.contains("Terminal status was: UNREACHABLE"));
        // These overrides switch to the group query and to another address; each settings call
        // writes its own temporary file with its own callback port.
        String group = StandIn.runInChildJvm(RunTerminalStatus.class,
                gateway.settings("ts.properties", "ts.use.group=true", "ts.address=tel:46708888888"));
        assertTrue(group, group.contains("Terminal status for terminal in group was: BUSY"));
    }

    @Test
    public void runTerminalStatusStopsAtAnUnreachableTerminal() throws Exception {
        String out = StandIn.runInChildJvm(RunTerminalStatus.class,
                gateway.settings("ts.properties", "ts.enablecallbacks=true"));
        // The expected text is a status line followed by a tab-indented line, so the newline and
        // tab in the output must match exactly.
        assertTrue(out, out.contains("Status was: UNREACHABLE\n\tTerminal turned off"));
        assertTrue(out, out.contains("\tNotification stopped"));
        assertTrue(out, out.contains("Quitting..."));
    }

    @Test
    public void runTerminalStatusQuitsOnTheStatusEndForAReachableTerminal() throws Exception {
        String out = StandIn.runInChildJvm(RunTerminalStatus.class, gateway.settings("ts.properties",
                "ts.enablecallbacks=true", "ts.address=tel:46701234567", "ts.frequency.units=1", "ts.max.count=2"));
        // The notification must come first and the end notice after it; requiring an index above
        // zero also fails the test when the REACHABLE line is missing, since indexOf then gives
        // -1.
        int notification = out.indexOf("Status was: REACHABLE");
        assertTrue(out, notification > 0 && out.indexOf("Received a status end notification") > notification);
        assertTrue(out, out.contains("Quitting..."));
    }

    @Test
    public void beanMainsAskAndNotify() throws Exception {
        // The arguments are positional: endpoint URL, token configuration, address and WSDL path
        // relative to the working directory.
        String one = StandIn.run(GetTerminalStatusBean.class, gateway.url("path.ts"), StandIn.TOKEN, "tel:46701234567",
                StandIn.WSDL + "parlayx_terminal_status_service_2_2.wsdl");
        assertTrue(one, one.contains("Terminal status for number tel:46701234567 was: REACHABLE"));
        String group = StandIn.run(GetTerminalStatusForGroupBean.class, gateway.url("path.ts"), StandIn.TOKEN, "tel:1",
                StandIn.WSDL + "parlayx_terminal_status_service_2_2.wsdl");
        assertTrue(group, group.contains("Terminal status for number tel:1 could not be determined"));
        // Correlator t1 is passed here and reused by both stop calls below.
        String started = StandIn.run(StartTerminalStatusNotificationBean.class, gateway.url("path.ts.notification.manager"),
                StandIn.TOKEN, "tel:46701234567", "false", "t1", "127.0.0.1", "<none>", "1", "<none>", "/none", "true", "true",
                "true", "60", "1", "1", StandIn.WSDL + "parlayx_terminal_status_notification_manager_service_2_2.wsdl");
        assertTrue(started, started.contains("TS Notification started"));
        String stopped = StandIn.run(StopTerminalStatusNotificationBean.class, gateway.url("path.ts.notification.manager"),
                StandIn.TOKEN, "t1", StandIn.WSDL + "parlayx_terminal_status_notification_manager_service_2_2.wsdl");
        assertTrue(stopped, stopped.contains("TerminalStatus notification stopped"));
        // t1 has already been stopped, so this call must not print the success text.
        String again = StandIn.run(StopTerminalStatusNotificationBean.class, gateway.url("path.ts.notification.manager"),
                StandIn.TOKEN, "t1", StandIn.WSDL + "parlayx_terminal_status_notification_manager_service_2_2.wsdl");
        assertTrue(again, !again.contains("TerminalStatus notification stopped"));
    }

}
