/*
 * Terminal states, which the TsInfoBean constructor maps one to one from the web-service Status
 * enum.
 */
package garvaza.px_spec_v2_1.components.common.ts;

public enum TerminalStatus {

    REACHABLE,
    UNREACHABLE,
    BUSY;

    private TerminalStatus() {
    }
}
