/*
 * Three shared static h0_2 instances, each created once with its own label.
 */
package c8;

import d8.h0_2;

/**
 * Marker symbols for null, uninitialized and done values.
 */
public final class g_2 {
    public static final h0_2 a = new h0_2("NULL");
    public static final h0_2 b = new h0_2("UNINITIALIZED");
    public static final h0_2 c = new h0_2("DONE");
}
