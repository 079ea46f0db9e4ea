package com.firebase.client;

/**
 * Reference to a location; only its completion callback is part of this library.
 */
public class Firebase {

    /**
     * PersistentConnection always passes null as the reference.
     */
    public interface CompletionListener {
        /**
         * The error is null on success.
         */
        public void onComplete(FirebaseError error, Firebase ref);
    }
}
