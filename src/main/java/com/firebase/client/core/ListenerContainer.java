package com.firebase.client.core;

import com.firebase.client.core.view.EventData;

/**
 * Wraps one listener of the library's caller; the caller implements it.
 */
public interface ListenerContainer {

    /**
     * The runnable that delivers this one event to the listener.
     */
    public Runnable getEventRunner(EventData eventData);

    /**
     * Tells the listener that the server refused its listen; no more events follow.
     */
    public void onCancel();
}
