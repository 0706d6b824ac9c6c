package model;

import kotlinx.coroutines.flow.Flow;

public final class WorkRequestSpec {
    /** One flow of constraint states per constraint of the request. */
    public final Flow[] constraints;

    public WorkRequestSpec(Flow... constraints) {
        this.constraints = constraints;
    }
}
