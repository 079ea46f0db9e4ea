package com.firebase.client.snapshot;

/**
 * String priority: sorts after null and number priorities, and among strings in string order.
 */
public class StringPriority implements NodePriority {

    private String value;

    public StringPriority(String value) {
        this.value = value;
    }

    @Override
    public boolean isNull() {
        return false;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public String getHash() {
        // Prefixed with its kind, so the text alone does not make the hash.
        return "string:" + value;
    }

    @Override
    public int compareTo(NodePriority o) {
        if (o instanceof StringPriority) {
            // Uses String.compareTo, so "B" sorts before "a".
            return value.compareTo(((StringPriority) o).value);
        }
        // Anything that is not a string compares lower, which puts strings last.
        return 1;
    }
}
