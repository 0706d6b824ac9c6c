/*
 * Flow over an array of source flows. Collecting it wires the sources, an array factory and a
 * transform into one combine block, then runs that block in a scope bound to the caller's
 * continuation.
 */
package app.constraints;

import combine.CombineBlock;
import combine.FlowScope;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import runtime.KtSupport;
import kotlin.Unit;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

public final class CombiningFlow implements Flow {
    public final Flow[] flows;

    public CombiningFlow(Flow[] flows) {
        this.flows = flows;
    }

    @Override
    public final Object collect(FlowCollector emitter, Continuation continuation) {
        Flow[] flows = this.flows;
        ArrayFactory arrayFactory = new ArrayFactory(3, flows);
        CombineTransform transform = new CombineTransform(null);
        CombineBlock block = new CombineBlock(null, arrayFactory, transform, emitter, flows);
        FlowScope scope = new FlowScope(continuation, continuation.getContext());
        Object result = KtSupport.startUndispatched(scope, scope, block);
        // COROUTINE_SUSPENDED is handed back so the caller suspends too; any other result means
        // collection finished, reported as Unit.
        return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
    }
}
