/*
 * Logback appender for tests that stores each appended event in a public thread-safe queue for
 * later inspection.
 */
package org.jalrenor.access.util;

import ch.qos.logback.core.AppenderBase;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ConcurrentQueueAppender<E> extends AppenderBase<E> {
    public Collection<E> list = new ConcurrentLinkedQueue<>();

    protected void append(E e) {
        list.add(e);
    }
}
