/*
 * Checks that IterablesKt.toList returns an empty list, a singleton-class list or an ArrayList by
 * element count, keeping iteration order.
 */
package app.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class IterablesKtTest {

    @Test
    void toListGivesEmptySingletonOrArrayListInOrder() {
        assertEquals(List.of(), IterablesKt.toList(List.of()::iterator));
        // Compared by class, so any other one-element list type fails.
        assertEquals(Collections.singletonList(1).getClass(), IterablesKt.toList(List.of(1)::iterator).getClass());
        List list = IterablesKt.toList(List.of(3, 1, 2)::iterator);
        assertInstanceOf(ArrayList.class, list);
        assertEquals(List.of(3, 1, 2), list);
    }
}
