/*
 * Per-terminal outcome of a status retrieval, kept separate from the tl enum of the same name.
 */
package garvaza.px_spec_v2_1.components.common.ts;

public enum RetrievalStatus {

    RETRIEVED,
    NOT_RETRIEVED,
    ERROR;

    
    private RetrievalStatus() {
    }
    
    
}
