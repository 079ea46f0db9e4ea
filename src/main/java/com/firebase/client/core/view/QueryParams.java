package com.firebase.client.core.view;

import com.firebase.client.snapshot.NodePriority;

import java.util.Arrays;

/**
 * The window of a query: an inclusive start and end, each a priority with an optional name, and a
 * limit. Immutable; the setters return new params. Equal params share one view and one listen.
 */
public class QueryParams {

    /**
     * The unwindowed query: no start, no end and no limit, so isDefault is true.
     */
    public static final QueryParams DEFAULT_PARAMS = new QueryParams();

    private NodePriority startPriority;
    private String startName;
    private NodePriority endPriority;
    private String endName;
    private Integer limit;

    /**
     * Every setter works on a copy, so params already shared by a view never change under it.
     */
    private QueryParams copy() {
        QueryParams params = new QueryParams();
        params.startPriority = startPriority;
        params.startName = startName;
        params.endPriority = endPriority;
        params.endName = endName;
        params.limit = limit;
        return params;
    }

    /**
     * Children from this priority on, and with the same priority from this name on when the
     * name is not null.
     */
    public QueryParams startAt(NodePriority priority, String name) {
        QueryParams params = copy();
        params.startPriority = priority;
        params.startName = name;
        return params;
    }

    /**
     * Returns new params and leaves this one unchanged, like startAt.
     */
    public QueryParams endAt(NodePriority priority, String name) {
        QueryParams params = copy();
        params.endPriority = priority;
        params.endName = name;
        return params;
    }

    /**
     * At most this many children: the first ones from the start when a start is set, else the
     * last ones.
     */
    public QueryParams limit(int limit) {
        QueryParams params = copy();
        params.limit = limit;
        return params;
    }

    public boolean isDefault() {
        // A name alone sets nothing, because start and end count as set only when their priority
        // is non-null.
        return !hasStartSet() && !hasEndSet() && !hasLimitSet();
    }

    public boolean hasStartSet() {
        return startPriority != null;
    }

    public NodePriority getStartPriority() {
        return startPriority;
    }

    public String getStartName() {
        return startName;
    }

    public boolean hasEndSet() {
        return endPriority != null;
    }

    public NodePriority getEndPriority() {
        return endPriority;
    }

    public String getEndName() {
        return endName;
    }

    public boolean hasLimitSet() {
        return limit != null;
    }

    public int getLimit() {
        // Unboxes the limit, so call this only when hasLimitSet is true; with no limit it throws
        // NullPointerException.
        return limit;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof QueryParams)) {
            return false;
        }
        QueryParams other = (QueryParams) o;
        // Priorities go through valueOf, so two of the same class with equal values count as equal
        // even when they are different objects.
        return same(valueOf(startPriority), valueOf(other.startPriority)) && same(startName, other.startName)
                && same(valueOf(endPriority), valueOf(other.endPriority)) && same(endName, other.endName)
                && same(limit, other.limit);
    }

    @Override
    public int hashCode() {
        // These are the same fields, mapped the same way as in equals, so equal params hash alike
        // and can key one shared view.
        Object[] fields = {valueOf(startPriority), startName, valueOf(endPriority), endName, limit};
        return Arrays.hashCode(fields);
    }

    /**
     * Priorities have no equals of their own; their kind and value stand for them.
     */
    private static Object valueOf(NodePriority priority) {
        // The class is part of the key, so a string priority and a number priority never match,
        // even when their values are equal.
        return (priority == null) ? null : Arrays.<Object>asList(priority.getClass(), priority.getValue());
    }

    private static boolean same(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
