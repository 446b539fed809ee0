package com.solnetix.builder.analytics;

/**
 * The sign-in screens log through this name; the events themselves are those of AnalyticsEvents.
 */
public class EventLogger extends AnalyticsEvents {
}
