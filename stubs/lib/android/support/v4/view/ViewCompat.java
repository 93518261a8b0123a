// Stand-in: the support library's ViewCompat (com.android.support:support-compat, not served here), the two
// members the etsy StaggeredGrid AAR (com.etsy.android.grid:library 1.0.5) calls, on the platform's View.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
    public static boolean hasTransientState(View view) {
        return view.hasTransientState();
    }

    public static void postOnAnimation(View view, Runnable action) {
        view.postOnAnimation(action);
    }
}
