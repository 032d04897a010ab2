package garvaza.px_spec_v2_1.components.common;

/**
 * The unit of a TimeMetric. The names match the service's TimeMetrics constants, which the beans
 * map by name.
 */
public enum TimeMetrics {

    MILLISECOND,
    SECOND,
    MINUTE,
    HOUR,
    DAY,
    WEEK,
    MONTH,
    YEAR;

}
