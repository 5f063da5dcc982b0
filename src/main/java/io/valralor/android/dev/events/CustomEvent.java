package io.valralor.android.dev.events;

/**
 * Pairs an event type with an optional string payload.
 */
public class CustomEvent {
    // Storage for type and data
    public Type type;
    public String data;
    // enum: Type
    public enum Type {
        STOREFRONT,
        STOREFRONT_WEBVIEW,
        NONE,
    }

    // Constructor
    public CustomEvent(Type type, String data) {
        this.type = type;
        this.data = data;
    }
}
