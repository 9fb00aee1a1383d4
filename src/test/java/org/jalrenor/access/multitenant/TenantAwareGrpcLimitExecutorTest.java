/*
 * Checks that TenantAwareGrpcLimitExecutor admits tasks per tenant up to the limits held in
 * TenantAwareLimitHandler. Work beyond a limit is rejected and the gRPC call is closed with
 * RESOURCE_EXHAUSTED and an error-message trailer. Permits come back both when tasks finish and
 * when the pool itself refuses a task.
 */
package org.jalrenor.access.multitenant;

import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.Status;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jalrenor.access.common.rpc.Configuration;
import org.mockito.ArgumentCaptor;
import org.testng.Assert;
import org.testng.annotations.Test;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.same;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;

public class TenantAwareGrpcLimitExecutorTest {

    @Test
    @SuppressWarnings("unchecked")
    public void testTenantLimit() throws Exception {
        // Four threads and an unbounded queue, so all three tasks run at once and the pool refuses
        // nothing until it is shut down.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(4, 4, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        // Default limit of 1 per tenant; t1 is raised to 2, t2 keeps the default.
        TenantAwareLimitHandler handler = new TenantAwareLimitHandler(1);
        handler.setMaxPoolSize("t1", 2);
        ServerCall<String, String> call1 = mock(ServerCall.class);
        ServerCall<String, String> call2 = mock(ServerCall.class);
        TenantAwareGrpcLimitExecutor<String, String> t1 = new TenantAwareGrpcLimitExecutor<>("t1", pool, handler, call1);
        TenantAwareGrpcLimitExecutor<String, String> t2 = new TenantAwareGrpcLimitExecutor<>("t2", pool, handler, call2);
        CountDownLatch started = new CountDownLatch(3);
        CompletableFuture<Void> finish = new CompletableFuture<>();
        // Each task signals it started, then blocks on finish, so its permit stays held until
        // finish is completed.
        Runnable task = () -> {
            started.countDown();
            finish.join();
        };
        t1.execute(task);
        t1.execute(task);
        t2.execute(task);
        Assert.assertTrue(started.await(5, TimeUnit.SECONDS));
        // t1's metric goes from (2, 0, 2) while both tasks run to (2, 2, 0) once they finish; t2
        // shows (1, 0, 1).
        Assert.assertEquals(handler.getMetrics().get("t1"), new MetricSemaphore.Metric(2, 0, 2));
        Assert.assertEquals(handler.getMetrics().get("t2"), new MetricSemaphore.Metric(1, 0, 1));
        // Admitted work leaves the calls untouched.
        verifyNoInteractions(call1, call2);

        // A third t1 task exceeds the limit of 2, so it is rejected and call1 is closed.
        Assert.assertThrows(RejectedExecutionException.class, () -> t1.execute(task));
        ArgumentCaptor<Metadata> trailers = ArgumentCaptor.forClass(Metadata.class);
        verify(call1).close(same(Status.RESOURCE_EXHAUSTED), trailers.capture());
        Assert.assertEquals(trailers.getValue().get(Configuration.ERROR_MESSAGE_KEY), "Tenant t1 has reached its limits");

        finish.complete(null);
        pool.shutdown();
        // Waiting for termination makes sure both t1 tasks have ended and released their permits
        // before the metric is read.
        Assert.assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
        Assert.assertEquals(handler.getMetrics().get("t1"), new MetricSemaphore.Metric(2, 2, 0));

        // A pool that refuses the task rejects it, closes the call and gives the permit back.
        ServerCall<String, String> call3 = mock(ServerCall.class);
        // The pool is shut down and refuses the task, yet the permit taken for it is given back,
        // so t1's metric stays at (2, 2, 0).
        Assert.assertThrows(RejectedExecutionException.class,
                () -> new TenantAwareGrpcLimitExecutor<>("t1", pool, handler, call3).execute(task));
        verify(call3).close(same(Status.RESOURCE_EXHAUSTED), any(Metadata.class));
        Assert.assertEquals(handler.getMetrics().get("t1"), new MetricSemaphore.Metric(2, 2, 0));
    }
}
