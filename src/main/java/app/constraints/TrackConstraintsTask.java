/*
 * Runs as a coroutine body: invoke subscribes to the tracker's flow for the spec and forwards
 * every state it yields to the listener through a collector lambda.
 */
package app.constraints;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.flow.FlowCollector;

import model.WorkRequestSpec;

/** Collects the tracker's states for the spec and hands each to the listener. */
public final class TrackConstraintsTask implements Function2 {
    private final ConstraintsTracker tracker;
    private final WorkRequestSpec spec;
    private final ConstraintsListener listener;

    public TrackConstraintsTask(ConstraintsTracker tracker, WorkRequestSpec spec, ConstraintsListener listener,
                                Continuation completion) {
        this.tracker = tracker;
        this.spec = spec;
        this.listener = listener;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // The lambda calls the listener and returns Unit at once, so forwarding a state never
        // suspends the collection.
        FlowCollector collector = (state, c) -> {
            listener.onConstraintsStateChanged(spec, state);
            return Unit.INSTANCE;
        };
        // Because track applies distinctUntilChanged, the listener hears a state only when it
        // differs from the previous one; collect's result is returned so a suspension reaches the
        // caller.
        return tracker.track(spec).collect(collector, (Continuation) continuation);
    }
}
