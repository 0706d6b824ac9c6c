package app.constraints;

import async.CancellableJob;
import async.Dispatcher;

import logging.WorkLogger;

import model.WorkRequestSpec;

import runtime.KtSupport;

import scope.Scopes;

import app.constraints.ConstraintsTracker;

public abstract class ConstraintsTrackerKt {
    public static final String TAG;

    static {
        String tag = WorkLogger.tagWithPrefix("WorkConstraintsTracker");
        KtSupport.checkNotNullValue(tag, "tagWithPrefix(\"WorkConstraintsTracker\")");
        TAG = tag;
    }

    /**
     * The returned job owns the tracking coroutine, and cancelling it stops tracking. spec is not
     * null-checked here, unlike the other parameters.
     */
    public static final CancellableJob trackConstraints(ConstraintsTracker tracker, WorkRequestSpec spec,
                                                        Dispatcher dispatcher, ConstraintsListener listener) {
        KtSupport.checkNotNullParameter(tracker, "<this>");
        KtSupport.checkNotNullParameter(dispatcher, "dispatcher");
        KtSupport.checkNotNullParameter(listener, "listener");
        // This is a fresh parent job for the launch scope, so the task is cancelled through this
        // job alone.
        CancellableJob job = new CancellableJob(null);
        Scopes.launch(Scopes.scopeOf(Scopes.plus(dispatcher, job)),
                new TrackConstraintsTask(tracker, spec, listener, null));
        return job;
    }
}
