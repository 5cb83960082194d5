/* Stand-in for the Android support library (not served by any registry here): only the members the app calls, handing the work on to the framework. */
package android.support.v7.widget;

import android.content.Context;

/** Lays a RecyclerView out as the vertical list it already is. */
public class LinearLayoutManager {
    RecyclerView view;

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (view != null) view.setSelection(position);
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (view == null || view.getChildCount() == 0) return -1;
        int first = view.getFirstVisiblePosition();
        return (view.getChildAt(0).getTop() >= view.getPaddingTop()) ? first : first + 1;
    }
}
