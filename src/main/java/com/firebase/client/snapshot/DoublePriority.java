/*
 * Numeric node priority. It hashes as "number:" followed by its value's hash string, sorts after a
 * null priority and before a string priority, and compares by value against other numbers.
 */
package com.firebase.client.snapshot;

import com.firebase.client.utilities.Utilities;

public class DoublePriority implements NodePriority {

    private double value;

    /**
     * The Double is unboxed when stored, so passing null throws NullPointerException.
     */
    public DoublePriority( Double value) {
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
        return "number:" + Utilities.doubleToHashString(value);
    }

    @Override
    public int compareTo(NodePriority o) {
        if( o.isNull() ){
            return 1;
        }
        else if( o instanceof StringPriority ){
            return -1;
        }
        else {
            // Double.compareTo places NaN above every other value and -0.0 below 0.0.
            return Double.valueOf(value).compareTo(Double.valueOf( ((DoublePriority)o).value) );
        }
    }
}
