/*
 * Pairs a Throwable, kept in the public field i, with another i7.g_2 context j. All four interface
 * operations are forwarded unchanged to j, so the wrapper adds no elements or behaviour of its
 * own.
 */
package c8;

import q7.p_2;

/**
 * A context that carries an exception and delegates every operation
 * to the wrapped context.
 */
public final class c_2 implements i7.g_2 {
    public final Throwable i;
    private final i7.g_2 j;

    public c_2(Throwable cause, i7.g_2 context) {
        this.i = cause;
        this.j = context;
    }

    @Override
    public i7.g_2 G(i7.g_2.c_2<?> key) {
        return j.G(key);
    }

    @Override
    public <R> R a0(R initial, p_2<? super R, ? super i7.g_2.b_2, ? extends R> operation) {
        return j.a0(initial, operation);
    }

    @Override
    public <E extends i7.g_2.b_2> E i(i7.g_2.c_2<E> key) {
        return j.i(key);
    }

    @Override
    public i7.g_2 Y(i7.g_2 other) {
        return j.Y(other);
    }
}
