/*
 * Single-method predicate; U.remove drops every item for which match returns true.
 */
package com.jalrivan.util;

public interface Filter<T> {
    public boolean match(T item);
}
