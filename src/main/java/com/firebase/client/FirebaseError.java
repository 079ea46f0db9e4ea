package com.firebase.client;

/**
 * What the server answered when it refused a request.
 */
public class FirebaseError {

    private final String message;

    /**
     * Holds the server's "s" field from an answer that was not "ok".
     */
    public FirebaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
