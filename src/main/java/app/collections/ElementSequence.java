/*
 * Declares a sequence of elements that can hand out an iterator.
 */
package app.collections;

import java.util.Iterator;

public interface ElementSequence<T> {
    Iterator<T> iterator();
}
