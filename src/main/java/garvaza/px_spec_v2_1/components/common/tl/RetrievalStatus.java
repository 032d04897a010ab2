/*
 * Outcome of retrieving a terminal's location: RETRIEVED, NOT_RETRIEVED or ERROR.
 */
package garvaza.px_spec_v2_1.components.common.tl;

public enum RetrievalStatus {

    RETRIEVED,
    NOT_RETRIEVED,
    ERROR;

    private RetrievalStatus() {
    }
}
