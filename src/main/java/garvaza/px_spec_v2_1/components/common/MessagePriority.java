package garvaza.px_spec_v2_1.components.common;

/**
 * Priorities that MmsMessageInfoBean fills in by matching constant names.
 */
public enum MessagePriority {

    NORMAL,
    
    DEFAULT,
    
    LOW,
    
    HIGH

}
