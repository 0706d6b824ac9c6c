package app.constraints;

import androidx.lifecycle.r0_2;

import combine.CombineBlock;
import combine.FlowScope;
import coroutine.Continuation;
import flow.Collector;
import flow.Emitter;
import runtime.KtSupport;
import runtime.UnitValue;
import suspension.CoroutineState;

public final class CombiningFlow implements Collector {
    public final Collector[] flows;

    public CombiningFlow(Collector[] flows) {
        this.flows = flows;
    }

    @Override
    public final Object collect(Emitter emitter, Continuation continuation) {
        Collector[] flows = this.flows;
        r0_2 arrayFactory = new r0_2(3, flows);
        CombineTransform transform = new CombineTransform(null);
        CombineBlock block = new CombineBlock(null, arrayFactory, transform, emitter, flows);
        FlowScope scope = new FlowScope(continuation, continuation.getContext());
        // The block starts in the caller's frame without first being dispatched.
        Object result = KtSupport.startUndispatched(scope, scope, block);
        // When the combine block suspends, the suspension marker goes back to the caller, which
        // resumes later. Otherwise collection has already finished and Unit is returned.
        return result == CoroutineState.COROUTINE_SUSPENDED ? result : UnitValue.INSTANCE;
    }
}
