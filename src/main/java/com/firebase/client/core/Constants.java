/*
 * Holds shared constants; EventType lists the kinds of event that listeners receive.
 */
package com.firebase.client.core;

public class Constants {

    public static enum EventType {
        CHILD_ADDED, CHILD_REMOVED, CHILD_CHANGED, CHILD_MOVED, VALUE
    }
}
