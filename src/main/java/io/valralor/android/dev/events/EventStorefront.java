package io.valralor.android.dev.events;

// Event for opening live storefront content
public class EventStorefront {}
