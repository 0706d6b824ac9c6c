// Stand-in for the coroutine library's flow scope: a scope coroutine of kotlinx.coroutines.
package combine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.internal.ScopeCoroutine;

public final class FlowScope extends ScopeCoroutine<Object> {
    public FlowScope(Continuation continuation, CoroutineContext context) {
        super(context, continuation);
    }
}
