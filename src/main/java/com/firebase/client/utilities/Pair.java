/*
 * Holds two values of one type, read back in the order they were given.
 */
package com.firebase.client.utilities;

public class Pair<T> {

    private final T first;
    private final T second;

    public Pair(T first, T second) {
        this.first = first;
        this.second = second;
    }

    public T getFirst() {
        return first;
    }

    public T getSecond() {
        return second;
    }
}
