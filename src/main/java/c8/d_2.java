/*
 * Adds no state: the constructor passes both arguments to d0_2 unchanged, and C returns v's
 * result.
 */
package c8;

import d8.d0_2;

/**
 * Coroutine on d0_2 whose C(Throwable) hands the cause straight to v.
 */
final class d_2<T> extends d0_2<T> {

    public d_2(i7.g_2 context, i7.d_2<? super T> uCont) {
        super(context, uCont);
    }

    @Override
    public boolean C(Throwable cause) {
        return v(cause);
    }
}
