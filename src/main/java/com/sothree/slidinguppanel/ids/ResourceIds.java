/*
 * Two fixed integer constants that the compiler inlines wherever they are used.
 */
package com.sothree.slidinguppanel.ids;

// View resource ids
public final class ResourceIds {

    public static final int firstResId = 0x7f080058;

    public static final int secondResId = 0x7f08006a;
}
