// Stand-in for the coroutine library's combine block: runs the real combine of kotlinx.coroutines.
package combine;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.internal.CombineKt;

public final class CombineBlock implements Function2 {
    private final Function0 arrayFactory;
    private final Function3 transform;
    private final FlowCollector collector;
    private final Flow[] flows;

    /**
     * Completion is dropped here, unlike a compiled Kotlin suspend lambda, which passes it to its
     * base class.
     */
    public CombineBlock(Continuation completion, Function0 arrayFactory, Function3 transform,
                        FlowCollector collector, Flow[] flows) {
        this.arrayFactory = arrayFactory;
        this.transform = transform;
        this.collector = collector;
        this.flows = flows;
    }

    @Override
    public Object invoke(Object scope, Object continuation) {
        return CombineKt.combineInternal(collector, flows, arrayFactory, transform, (Continuation) continuation);
    }
}
