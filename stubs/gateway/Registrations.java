package gateway;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.csapi.schema.parlayx.common.v2_1.SimpleReference;

/**
 * Stands in for an operator's Parlay X gateway: the notification registrations of its SMS or
 * multimedia messaging service, by correlator, and the messages that wait for the applications
 * that poll.
 */
class Registrations<M> {

    private static class Registration<M> {
        SimpleReference reference;
        String activationNumber;
        String criteria;
        final List<M> waiting = new ArrayList<M>();
    }

    private final ParlayXGateway gateway;
    private final Map<String, Registration<M>> registrations = new ConcurrentHashMap<String, Registration<M>>();

    Registrations(ParlayXGateway gateway) {
        this.gateway = gateway;
    }

    void start(SimpleReference reference, String activationNumber, String criteria) {
        Registration<M> registration = new Registration<M>();
        registration.reference = reference;
        registration.activationNumber = activationNumber;
        registration.criteria = criteria == null || criteria.isEmpty() ? null : criteria;
        registrations.put(reference.getCorrelator(), registration);
    }

    /** False for a correlator that no registration has. */
    boolean stop(String correlator) {
        return correlator != null && registrations.remove(correlator) != null;
    }

    /** What waits for the registration, handed over once; null for a correlator it does not know. */
    List<M> take(String correlator) {
        Registration<M> registration = correlator == null ? null : registrations.get(correlator);
        if (registration == null) {
            return null;
        }
        synchronized (registration.waiting) {
            List<M> messages = new ArrayList<M>(registration.waiting);
            registration.waiting.clear();
            return messages;
        }
    }

    /**
     * Hands a message sent to address to each registration that watches it (criteria empty, or
     * key starts with them): by callback from a worker thread where the registration has an
     * endpoint, else it waits to be taken.
     */
    void deliver(String address, String key, Supplier<M> message, final BiConsumer<SimpleReference, M> callback) {
        for (final Registration<M> registration : registrations.values()) {
            if (!registration.activationNumber.equals(address) || (registration.criteria != null
                    && (key == null || !key.startsWith(registration.criteria)))) {
                continue;
            }
            final M made = message.get();
            if (ParlayXGateway.hasEndpoint(registration.reference)) {
                gateway.later(() -> callback.accept(registration.reference, made));
            } else {
                synchronized (registration.waiting) {
                    registration.waiting.add(made);
                }
            }
        }
    }

}
