package gateway;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.csapi.schema.parlayx.common.v2_1.TimeMetric;

/**
 * Stands in for an operator's Parlay X gateway: its running location or status notifications,
 * by correlator, each a check every frequency and an end when its duration is over.
 */
class Notifications {

    private final ParlayXGateway gateway;
    private final Map<String, List<ScheduledFuture<?>>> running = new ConcurrentHashMap<String, List<ScheduledFuture<?>>>();

    Notifications(ParlayXGateway gateway) {
        this.gateway = gateway;
    }

    /**
     * Runs check every frequency, the first time after initialDelay, and ends the notification
     * with onEnd when the duration, if any, is over.
     */
    void start(final String correlator, Runnable check, long initialDelay, TimeMetric frequency, TimeMetric duration,
            final Runnable onEnd) {
        List<ScheduledFuture<?>> tasks = new ArrayList<ScheduledFuture<?>>();
        running.put(correlator, tasks);
        tasks.add(gateway.callbacks.scheduleAtFixedRate(ParlayXGateway.guarded(check), initialDelay,
                Math.max(1, ParlayXGateway.millis(frequency)), TimeUnit.MILLISECONDS));
        if (duration != null) {
            tasks.add(gateway.callbacks.schedule(ParlayXGateway.guarded(() -> end(correlator, onEnd)),
                    ParlayXGateway.millis(duration), TimeUnit.MILLISECONDS));
        }
    }

    boolean isRunning(String correlator) {
        return running.containsKey(correlator);
    }

    /** Stops a notification without its end callback; false for one that does not run. */
    boolean stop(String correlator) {
        List<ScheduledFuture<?>> tasks = correlator == null ? null : running.remove(correlator);
        if (tasks == null) {
            return false;
        }
        for (ScheduledFuture<?> task : tasks) {
            task.cancel(false);
        }
        return true;
    }

    /** Stops a notification that still runs and sends its end callback. */
    void end(String correlator, Runnable onEnd) {
        if (stop(correlator)) {
            onEnd.run();
        }
    }

}
