/*
 * Folds the latest states of all combined flows into one value and emits it through the collector.
 */
package app.constraints;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function3;
import kotlinx.coroutines.flow.FlowCollector;

/** Emits the first state that is not met, else met. */
public final class CombineTransform implements Function3 {
    public CombineTransform(Continuation completion) {
    }

    @Override
    public final Object invoke(Object collector, Object states, Object continuation) {
        Object picked = ConstraintsTracker.MET;
        // Array order decides the result: states [MET, A, B] emit A, and an empty array emits MET.
        for (Object state : (Object[]) states) {
            if (!ConstraintsTracker.MET.equals(state)) {
                picked = state;
                break;
            }
        }
        // Returns emit's result, which may be the coroutine suspension marker.
        return ((FlowCollector) collector).emit(picked, (Continuation) continuation);
    }
}
