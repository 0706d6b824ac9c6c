/*
 * Defines the logging tag for constraint tracking and a helper that launches a tracking task for
 * one work spec on a chosen dispatcher, returning the job placed in that task's scope.
 */
package app.constraints;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.JobImpl;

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

    public static final JobImpl trackConstraints(ConstraintsTracker tracker, WorkRequestSpec spec,
                                                 CoroutineDispatcher dispatcher, ConstraintsListener listener) {
        KtSupport.checkNotNullParameter(tracker, "<this>");
        KtSupport.checkNotNullParameter(dispatcher, "dispatcher");
        KtSupport.checkNotNullParameter(listener, "listener");
        // A fresh job joins the dispatcher in the launch scope, so cancelling the returned job
        // cancels the tracking task without touching other work on the dispatcher.
        JobImpl job = new JobImpl(null);
        Scopes.launch(Scopes.scopeOf(Scopes.plus(dispatcher, job)),
                new TrackConstraintsTask(tracker, spec, listener, null));
        return job;
    }
}
