// Stand-in: the support library's SparseArrayCompat (com.android.support:support-compat, not served here), the
// members the etsy StaggeredGrid AAR (com.etsy.android.grid:library 1.0.5) calls, on the platform's SparseArray.
package android.support.v4.util;

import android.util.SparseArray;

public class SparseArrayCompat<E> extends SparseArray<E> {
}
