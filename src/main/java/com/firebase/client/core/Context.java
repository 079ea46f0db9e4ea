package com.firebase.client.core;

import com.firebase.client.utilities.LogWrapper;

/**
 * What the parts of one Repo share.
 */
public class Context {

    /**
     * Every call makes a new LogWrapper. Nothing is kept per component.
     */
    public LogWrapper getLogger(String component) {
        return new LogWrapper(component);
    }
}
