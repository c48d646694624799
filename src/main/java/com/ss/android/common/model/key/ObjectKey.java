package com.ss.android.common.model.key;

/**
 * A key told apart by its number: two keys with the same id are equal.
 */
public class ObjectKey {
    private final int id;

    public ObjectKey(int id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectKey && ((ObjectKey) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "ObjectKey(" + id + ")";
    }
}
