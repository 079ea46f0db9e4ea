/*
 * Holds the views listening at one path, keyed by their QueryParams in a HashMap, plus one
 * optional StopListener whose presence marks the location as active. activate stores the listener.
 * deactivate calls it once and clears it, while removeStopListener hands it back without calling
 * it. markComplete passes completion to every stored view.
 */
package com.firebase.client.core.view;

import com.firebase.client.core.Path;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Helper class to keep queries attached to a particular location. Handles keeping track of various states for the queries
 * (like if they're active or complete), as well as handling which related queries are still active and when removing
 * listeners.
 */
public class QueryMap {

    private Path path;
    private Map<QueryParams, View> views;
    private StopListener stopListener;

    public QueryMap(Path path) {
        this.path = path;
        this.views = new HashMap<QueryParams, View>();
    }

    public Path getPath() {
        return this.path;
    }

    public boolean contains(QueryParams params) {
        return this.views.containsKey(params);
    }

    /**
     * Active means a StopListener is held; views can exist while the location is inactive.
     */
    public boolean isActive() {
        return this.stopListener != null;
    }

    public boolean hasDefaultQuery() {
        return this.views.containsKey(QueryParams.DEFAULT_PARAMS);
    }

    public boolean hasActiveDefaultQuery() {
        return this.hasDefaultQuery() && this.isActive();
    }

    public View getView(QueryParams params) {
        return this.views.get(params);
    }

    public View getDefaultView() {
        return this.views.get(QueryParams.DEFAULT_PARAMS);
    }

    /**
     * Replaces any view already stored under equal params.
     */
    public void set(QueryParams params, View view) {
        this.views.put(params, view);
    }

    public boolean isEmpty() {
        return this.views.isEmpty();
    }

    /**
     * This and getViews return the map's live key and value views, so later changes to the map
     * show through and removing from them removes from the map.
     */
    public Set<QueryParams> getParamsSet() {
        return this.views.keySet();
    }

    public Collection<View> getViews() {
        return this.views.values();
    }

    public void activate(StopListener stopListener) {
        this.stopListener = stopListener;
    }

    /**
     * Clearing after the call means a second deactivate does nothing.
     */
    public void deactivate() {
        if (this.stopListener != null) {
            this.stopListener.stopListening();
            this.stopListener = null;
        }
    }

    /**
     * Detaches the listener without stopping it, leaving the caller to decide whether to call
     * stopListening; returns null when none is held.
     */
    public StopListener removeStopListener() {
        StopListener listener = this.stopListener;
        this.stopListener = null;
        return listener;
    }

    public void markComplete() {
        Iterator<View> iter = this.views.values().iterator();
        while (iter.hasNext()) {
            View view = iter.next();
            view.markComplete();
        }
    }

    @Override
    public String toString() {
        return this.views.keySet().toString();
    }

    public interface StopListener {
        public void stopListening();
    }
}
