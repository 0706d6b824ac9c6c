/*
 * Tests the constraint-state flows: CombiningFlow over finite flows, and trackConstraints over
 * live state flows, where each report is tagged with the running thread's name to show it ran on
 * the given dispatcher, and cancellation must stop further reports.
 */
package app.constraints;

import static app.constraints.ConstraintsTracker.MET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.ExecutorsKt;
import kotlinx.coroutines.JobImpl;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import model.WorkRequestSpec;

import org.junit.jupiter.api.Test;

class ConstraintsTest {

    @Test
    void combiningFlowEmitsFirstStateNotMet() throws Exception {
        Flow flow = new CombiningFlow(new Flow[] {FlowKt.flowOf("net", MET), FlowKt.flowOf("charging", MET)});
        Object states = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, k) -> FlowKt.toList(flow, new ArrayList<>(), k));
        // (net, charging) gives the first state not met; the later updates conflate into (met, met)
        assertEquals(List.of("net", MET), states);
    }

    @Test
    void trackConstraintsReportsChangesOnDispatcherUntilCancelled() throws Exception {
        // A single named thread, so every report must start with "tracker"; split(" ") keeps only
        // the part of the name before any appended suffix.
        ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "tracker"));
        MutableStateFlow net = StateFlowKt.MutableStateFlow("net");
        MutableStateFlow charging = StateFlowKt.MutableStateFlow(MET);
        WorkRequestSpec spec = new WorkRequestSpec(net, charging);
        LinkedBlockingQueue<String> reports = new LinkedBlockingQueue<>();
        JobImpl job = ConstraintsTrackerKt.trackConstraints(new ConstraintsTracker(), spec,
                ExecutorsKt.from(executor), (s, state) -> reports.add(Thread.currentThread().getName().split(" ")[0] + ":" + state));
        // The first report is the initial combined state: net is the first constraint not met.
        assertEquals("tracker:net", reports.poll(5, TimeUnit.SECONDS));
        net.setValue(MET);
        assertEquals("tracker:" + MET, reports.poll(5, TimeUnit.SECONDS));
        // With net now met, the unmet charging becomes the reported state.
        charging.setValue("charging");
        assertEquals("tracker:charging", reports.poll(5, TimeUnit.SECONDS));
        job.cancel(null);
        net.setValue("net");
        // An empty task run to completion on the one thread flushes any work queued before it, so
        // a report caused by the last setValue would already be in the queue.
        executor.submit(() -> { }).get();
        executor.shutdown();
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
        assertNull(reports.poll());
        assertTrue(job.isCancelled());
    }
}
