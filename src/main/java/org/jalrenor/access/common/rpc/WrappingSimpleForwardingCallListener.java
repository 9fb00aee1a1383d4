/*
 * Forwards each gRPC server call listener event to the delegate, but routes every one through the
 * subclass's wrap hook so that code can run around it, for example setting up and clearing
 * per-call state.
 */
package org.jalrenor.access.common.rpc;

import io.grpc.ForwardingServerCallListener;
import io.grpc.ServerCall;

/**
 * Forwarding server call listener that runs every callback through {@link #wrap(Runnable)}.
 *
 * @param <Q> reqType
 */
public abstract class WrappingSimpleForwardingCallListener<Q> extends ForwardingServerCallListener.SimpleForwardingServerCallListener<Q> {

    protected WrappingSimpleForwardingCallListener(ServerCall.Listener<Q> delegate) {
        super(delegate);
    }

    @Override
    public void onHalfClose() {
        wrap(() -> super.onHalfClose());
    }

    @Override
    public void onCancel() {
        wrap(() -> super.onCancel());
    }

    @Override
    public void onComplete() {
        wrap(() -> super.onComplete());
    }

    @Override
    public void onMessage(Q message) {
        wrap(() -> super.onMessage(message));
    }

    @Override
    public void onReady() {
        wrap(() -> super.onReady());
    }

    /**
     * Implementations must call runnable.run() for the delegate to receive the event; if they skip
     * it, the callback is dropped.
     */
    protected abstract void wrap(Runnable runnable);
}
