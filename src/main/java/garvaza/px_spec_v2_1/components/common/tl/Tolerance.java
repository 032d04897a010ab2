/*
 * Three delay-tolerance levels, declared in order from NO_DELAY to DELAY_TOLERANT.
 */
package garvaza.px_spec_v2_1.components.common.tl;

public enum Tolerance {
    NO_DELAY,
    LOW_DELAY,
    DELAY_TOLERANT;

    private Tolerance() {
    }

}
