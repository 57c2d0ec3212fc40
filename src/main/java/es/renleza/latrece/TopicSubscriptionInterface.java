/*
 * Callback that TopicSubscription.suscribirse runs once the language codes have been read.
 */
package es.renleza.latrece;

public interface TopicSubscriptionInterface {
    void onSuccess();
}
