// Stand-in for the maker's org.jalrenor.common.ExceptionUtils: runs a call and rethrows its failure as a given unchecked exception.
package org.jalrenor.common;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.reflect.ConstructorUtils;

public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    /**
     * Returns what the call returns. An exception from the call is rethrown as a new
     * exceptionClass built with the message and the exception as cause; one that already is an
     * exceptionClass is rethrown as it is. The exception class needs a (String, Throwable)
     * constructor.
     *
     * @param messageArgs arguments for {@link String#format} of the message, or null (or empty)
     *                    to use the message as it is
     */
    public static <T, E extends RuntimeException> T wrapException(Callable<T> call, Class<E> exceptionClass,
                                                                  String message, Object[] messageArgs) {
        try {
            return call.call();
        } catch (Exception e) {
            if (exceptionClass.isInstance(e)) {
                throw exceptionClass.cast(e);
            }
            String fullMessage = messageArgs == null || messageArgs.length == 0 ? message : String.format(message, messageArgs);
            throw newException(exceptionClass, fullMessage, e);
        }
    }

    private static <E extends RuntimeException> E newException(Class<E> exceptionClass, String message, Exception cause) {
        try {
            return ConstructorUtils.invokeConstructor(exceptionClass, message, cause);
        } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            IllegalStateException failure = new IllegalStateException("Cannot create " + exceptionClass.getName()
                    + " with message '" + message + "'", e);
            failure.addSuppressed(cause);
            throw failure;
        }
    }
}
