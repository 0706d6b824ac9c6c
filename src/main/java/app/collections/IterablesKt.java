/*
 * Copies every element of a sequence into a list by exhausting its iterator.
 */
package app.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.EmptyList;

public abstract class IterablesKt extends IterablesBase {
    public static final List toList(ElementSequence sequence) {
        ArrayList arrayList = new ArrayList();
        Iterator it = sequence.iterator();
        while (it.hasNext()) {
            arrayList.add(it.next());
        }
        int size = arrayList.size();
        // Zero elements give the shared EmptyList, one gives an immutable singleton, and more
        // return the ArrayList itself.
        return size != 0 ? size != 1 ? arrayList : Collections.singletonList(arrayList.get(0)) : EmptyList.INSTANCE;
    }
}
