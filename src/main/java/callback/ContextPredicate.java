/*
 * A generic two-argument predicate that also exposes an associated ContextHolder.
 */
package callback;

import context.ContextHolder;

public interface ContextPredicate<R> {
    boolean test(Object first, Object second);
    ContextHolder getContext();
}
