/*
 * Wraps a verification result in one of three states: a value exists, there is none, or a fallback
 * should be called. The static factories choose the state, and isPresent treats both EXISTS and
 * CALL_FALLBACK as present, so callers use toCallFallback to tell those two apart.
 */
package org.jalrenor.access.token.verifier;

public class VerifyOption<T> {

    private enum Option {
        CALL_FALLBACK, EMPTY, EXISTS
    }

    private final T result;
    private Option option;

    private VerifyOption(T result, Option option) {
        this.result = result;
        this.option = option;
    }

    public boolean isPresent() {
        return Option.EXISTS.equals(option) || Option.CALL_FALLBACK.equals(option);
    }

    public boolean toCallFallback() {
        return Option.CALL_FALLBACK.equals(option);
    }

    public T get() {
        return result;
    }

    public static <T> VerifyOption<T> of(T result) {
        return new VerifyOption<>(result, result != null ? Option.EXISTS : Option.EMPTY);
    }

    public static <T> VerifyOption<T> empty() {
        return new VerifyOption<>(null, Option.EMPTY);
    }

    /**
     * The state is set without checking the result, so callFallback(null) still reports isPresent
     * true while get returns null, unlike of(null), which yields EMPTY.
     */
    public static <T> VerifyOption<T> callFallback(T result) {
        return new VerifyOption<>(result, Option.CALL_FALLBACK);
    }
}
