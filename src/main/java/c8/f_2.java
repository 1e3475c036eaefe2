/*
 * Stateless sink whose only instance, i, reports the shared context h_2.i and discards whatever
 * resumeWith receives.
 */
package c8;

/**
 * Continuation singleton with an empty context; every result is ignored.
 */
final class f_2 implements i7.d_2<Object> {
    public static final f_2 i = new f_2();

    private f_2() {}

    private static final i7.g_2 j =
            i7.h_2.i;

    @Override
    public i7.g_2 getContext() {
        return j;
    }

    @Override
    public void resumeWith(Object result) {
        // no-op
    }
}
