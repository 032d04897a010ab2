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
 * by correlator, each a check every frequency that ends after count notifications or when its
 * duration is over.
 */
class Notifications {

    private static class Running {
        final List<ScheduledFuture<?>> tasks = new ArrayList<ScheduledFuture<?>>();
        int count;
        int sent;
        Runnable onEnd;
    }

    private final ParlayXGateway gateway;
    private final Map<String, Running> running = new ConcurrentHashMap<String, Running>();

    Notifications(ParlayXGateway gateway) {
        this.gateway = gateway;
    }

    /**
     * Runs check every frequency, the first time once the request is answered when checkAtOnce is
     * set, and ends the notification with onEnd after count notifications (none for a count of 0)
     * or when the duration, if any, is over.
     */
    void start(final String correlator, Runnable check, boolean checkAtOnce, TimeMetric frequency, TimeMetric duration,
            int count, Runnable onEnd) {
        Running notification = new Running();
        notification.count = count;
        notification.onEnd = onEnd;
        running.put(correlator, notification);
        long frequencyMillis = Math.max(1, ParlayXGateway.millis(frequency));
        notification.tasks.add(gateway.callbacks.scheduleAtFixedRate(ParlayXGateway.guarded(check),
                checkAtOnce ? ParlayXGateway.ANSWERED_MILLIS : frequencyMillis, frequencyMillis, TimeUnit.MILLISECONDS));
        if (duration != null) {
            notification.tasks.add(gateway.callbacks.schedule(ParlayXGateway.guarded(() -> end(correlator)),
                    ParlayXGateway.millis(duration), TimeUnit.MILLISECONDS));
        }
    }

    boolean isRunning(String correlator) {
        return running.containsKey(correlator);
    }

    /** Counts a notification sent, and ends the notification at its count. */
    void notified(String correlator) {
        Running notification = running.get(correlator);
        if (notification != null && notification.count > 0 && ++notification.sent >= notification.count) {
            end(correlator);
        }
    }

    /** Stops a notification without its end callback; false for one that does not run. */
    boolean stop(String correlator) {
        Running notification = correlator == null ? null : running.remove(correlator);
        if (notification == null) {
            return false;
        }
        for (ScheduledFuture<?> task : notification.tasks) {
            task.cancel(false);
        }
        return true;
    }

    /** Stops a notification that still runs and sends its end callback. */
    private void end(String correlator) {
        Running notification = running.get(correlator);
        if (notification != null && stop(correlator)) {
            notification.onEnd.run();
        }
    }

}
