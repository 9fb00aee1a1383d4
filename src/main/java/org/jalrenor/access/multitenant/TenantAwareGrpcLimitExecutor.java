package org.jalrenor.access.multitenant;

import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.Status;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import lombok.NonNull;

import org.jalrenor.access.common.rpc.Configuration;

/**
 * Executor that runs each task on a shared pool only while a per-tenant permit from the handler is
 * held; a tenant over its limit gets its gRPC call closed instead.
 */
public class TenantAwareGrpcLimitExecutor<R, S> implements Executor {
    private final ThreadPoolExecutor executor;
    private final String tenantId;
    private final TenantAwareLimitHandler handler;
    private final ServerCall<R, S> serverCall;

    public TenantAwareGrpcLimitExecutor(String tenantId, ThreadPoolExecutor executor,
                                        TenantAwareLimitHandler handler, ServerCall<R, S> serverCall) {
        this.executor = executor;
        this.tenantId = tenantId;
        this.handler = handler;
        this.serverCall = serverCall;
    }

    @Override
    public void execute(@NonNull Runnable command) {
        var lock = handler.tryAcquire(tenantId);
        if (lock.isAcquired()) {
            try {
                // The permit travels with the task and is released when it finishes, so it counts
                // tasks queued or running, not just submissions.
                executor.execute(() -> run(command, lock));
            } catch (Exception e) {
                // The pool refused the task, so release here or the permit leaks, and close the call
                // and rethrow so the request is rejected rather than left waiting.
                lock.release();
                serverCall.close(Status.RESOURCE_EXHAUSTED, new Metadata());
                throw e;
            }
        } else {
            // Tenant is over its limit: close the call and reject the task
            String msg = String.format("Tenant %s has reached its limits", tenantId);
            Metadata meta = new Metadata();
            meta.put(Configuration.ERROR_MESSAGE_KEY, msg);
            // The call is closed with RESOURCE_EXHAUSTED before throwing so the client gets the
            // reason in metadata.
            serverCall.close(Status.RESOURCE_EXHAUSTED, meta);
            throw new RejectedExecutionException(msg);
        }
    }

    private void run(Runnable command, MetricSemaphore.Lock lock) {
        try {
            command.run();
        } finally {
            lock.release();
        }
    }
}
