package io.valralor.android.dev.events;

// Event for opening live storefront content in app-internal webview
public class EventStorefrontWebview {}
