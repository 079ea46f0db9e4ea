package com.firebase.client;

import com.firebase.client.core.Path;
import com.firebase.client.core.view.QueryParams;

/**
 * A location and the params that pick which of its children are watched.
 */
public class Query {

    private final Path path;
    private final QueryParams params;

    /**
     * Both values are stored as given. Nothing here checks for null.
     */
    public Query(Path path, QueryParams params) {
        this.path = path;
        this.params = params;
    }

    public Path getPath() {
        return path;
    }

    public QueryParams getParams() {
        return params;
    }
}
