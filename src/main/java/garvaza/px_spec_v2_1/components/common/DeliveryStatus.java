/*
 * Delivery states that DeliveryInfoBean fills in by matching constant names.
 */
package garvaza.px_spec_v2_1.components.common;

public enum DeliveryStatus {

    DELIVERED_TO_TERMINAL,

    DELIVERED_TO_NETWORK,

    MESSAGE_WAITING,

    DELIVERY_NOTIFICATION_NOT_SUPPORTED,

    DELIVERY_UNCERTAIN,

    DELIVERY_IMPOSSIBLE;

}
