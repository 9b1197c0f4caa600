// Stand-in for the Atlassian event API: imported by the plugin, never called, so it is empty.
package com.atlassian.event.api;

public class EventPublisher {
}
