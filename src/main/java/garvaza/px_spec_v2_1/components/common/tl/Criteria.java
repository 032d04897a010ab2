/*
 * Two-valued trigger for geographical notifications: ENTERING or LEAVING, parsed by name from
 * tl.criteria.
 */
package garvaza.px_spec_v2_1.components.common.tl;

public enum Criteria {
    
    ENTERING,
    LEAVING;
    
    private Criteria() {
    }

}
