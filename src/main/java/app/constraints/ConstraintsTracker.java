package app.constraints;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;

import model.WorkRequestSpec;

public class ConstraintsTracker {
    /** The state of a request whose constraints are all met; any other state names one that is not. */
    public static final String MET = "ConstraintsMet";

    public Flow track(WorkRequestSpec spec) {
        return FlowKt.distinctUntilChanged(new CombiningFlow(spec.constraints));
    }
}
