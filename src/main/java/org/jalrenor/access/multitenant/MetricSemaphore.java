/*
 * Wraps a counting semaphore that is acquired without blocking and reports how many permits are in
 * use.
 */
package org.jalrenor.access.multitenant;

import java.util.concurrent.Semaphore;

import lombok.Getter;

public class MetricSemaphore {
    private final int permits;
    private final Semaphore semaphore;

    public MetricSemaphore(int permits) {
        this.semaphore = new Semaphore(permits);
        this.permits = permits;
    }

    public static class Lock {
        private final Runnable release;
        @Getter
        private final boolean acquired;
        /**
         * Starts true when acquisition failed, so release on a lock that got no permit never
         * returns one, and a second release on a held lock does nothing.
         */
        private boolean released;

        public Lock(Runnable release, boolean acquired, boolean released) {
            this.release = release;
            this.acquired = acquired;
            this.released = released;
        }

        public void release() {
            if (acquired && !released) {
                release.run();
                released = true;
            }
        }
    }

    public record Metric(int totalAllowed, int available, int used) {
    }

    public Lock tryAcquire() {
        boolean acquired = semaphore.tryAcquire();
        return new Lock(this::release, acquired, !acquired);
    }

    private void release() {
        semaphore.release();
    }

    public Metric getMetric() {
        int available = semaphore.availablePermits();
        // Used is derived from the configured count: with 5 permits and 3 available, used is 2.
        return new Metric(
                permits,
                available,
                permits - available);
    }
}
