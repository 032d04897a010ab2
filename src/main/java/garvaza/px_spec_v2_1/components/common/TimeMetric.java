package garvaza.px_spec_v2_1.components.common;

import java.io.Serializable;

/**
 * A duration given as a count of units of metric. Nothing checks units; a new instance has units 0
 * and metric null.
 */
public class TimeMetric implements Serializable {

    private static final long serialVersionUID = 32149023412L;
    
    private TimeMetrics metric;
    
    private int units;

    /**
     * @return the metric
     */
    public TimeMetrics getMetric() {
        return metric;
    }

    /**
     * @param metric the metric to set
     */
    public void setMetric(TimeMetrics metric) {
        this.metric = metric;
    }

    /**
     * @return the units
     */
    public int getUnits() {
        return units;
    }

    /**
     * @param units the units to set
     */
    public void setUnits(int units) {
        this.units = units;
    }
}
