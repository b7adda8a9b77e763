// Stand-in for DragTopLayout's AttachUtil: tells whether a list is scrolled to its very top, the
// moment a DragTopLayout above it may take drags again.
package github.chenupt.dragtoplayout;

import android.view.View;
import android.widget.AbsListView;

public class AttachUtil {

    public static boolean isAdapterViewAttach(AbsListView listView) {
        if (listView == null || listView.getChildCount() == 0) return true;
        if (listView.getFirstVisiblePosition() != 0) return false;
        View first = listView.getChildAt(0);
        return first.getTop() >= listView.getPaddingTop();
    }
}
