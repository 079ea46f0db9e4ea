/*
 * Keeps a location as an array of non-empty segments that no method changes after construction.
 * Every derived path gets its own new array. Because equals and hashCode compare the segments, two
 * paths built from "/a/b" and "a/b" are equal.
 */
package com.firebase.client.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Immutable location in the data tree, written "/a/b"; the root is "/".
 */
public class Path {

    private final String[] segments;

    /**
     * Takes "/a/b", "a/b" or one child name; empty segments are skipped.
     */
    public Path(String pathString) {
        List<String> list = new ArrayList<String>();
        // For "//a//b/" the split gives "", "", "a", "", "b"; only a and b are kept, and "" or "/"
        // gives the root.
        for (String segment : pathString.split("/")) {
            if (segment.length() > 0) {
                list.add(segment);
            }
        }
        this.segments = list.toArray(new String[list.size()]);
    }

    private Path(String[] segments) {
        this.segments = segments;
    }

    public boolean isEmpty() {
        return segments.length == 0;
    }

    public String getFront() {
        return isEmpty() ? null : segments[0];
    }

    public Path popFront() {
        // Popping the root returns the root itself.
        return isEmpty() ? this : new Path(Arrays.copyOfRange(segments, 1, segments.length));
    }

    public String getBack() {
        return isEmpty() ? null : segments[segments.length - 1];
    }

    /**
     * Null at the root.
     */
    public Path getParent() {
        return isEmpty() ? null : new Path(Arrays.copyOf(segments, segments.length - 1));
    }

    public Path child(String name) {
        String[] childSegments = Arrays.copyOf(segments, segments.length + 1);
        childSegments[segments.length] = name;
        return new Path(childSegments);
    }

    /**
     * True when the other path is this path or below it.
     */
    public boolean contains(Path other) {
        // /a contains /a and /a/b, but /a/b does not contain /a, and the root contains every path.
        if (other.segments.length < segments.length) {
            return false;
        }
        for (int i = 0; i < segments.length; i++) {
            if (!segments[i].equals(other.segments[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof Path) && Arrays.equals(segments, ((Path) o).segments);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(segments);
    }

    @Override
    public String toString() {
        if (isEmpty()) {
            return "/";
        }
        StringBuilder builder = new StringBuilder();
        for (String segment : segments) {
            builder.append('/').append(segment);
        }
        return builder.toString();
    }
}
