/*
 * Stand-in for Google's optional pending result (OptionalPendingResult): always done at once.
 */
package com.google.android.gms.common.api;

public class OptionalPendingResult<R> extends PendingResult<R> {
    public OptionalPendingResult(R result) { super(result); }
    public boolean isDone() { return true; }
    public R get() { return result; }
}
