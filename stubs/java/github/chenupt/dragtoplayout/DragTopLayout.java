// Stand-in for the DragTopLayout widget: a vertical layout of a top panel (the first child) over
// the content (the second). The panel stays open and nothing drags it: setup tells the listener so,
// and the touch mode is accepted and not used.
package github.chenupt.dragtoplayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class DragTopLayout extends LinearLayout {

    public enum PanelState {
        EXPANDED, COLLAPSED, SLIDING
    }

    public interface PanelListener {
        void onPanelStateChanged(PanelState panelState);

        void onSliding(float ratio);

        void onRefresh();
    }

    /** Settings made with from(context) and applied by setup(layout). */
    public static class Builder {
        private PanelListener listener;

        /** The panel starts open. */
        public Builder open() {
            return this;
        }

        public Builder listener(PanelListener listener) {
            this.listener = listener;
            return this;
        }

        public void setup(DragTopLayout layout) {
            listener.onPanelStateChanged(PanelState.EXPANDED);
        }
    }

    public static Builder from(Context context) {
        return new Builder();
    }

    public DragTopLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setTouchMode(boolean shouldIntercept) {
    }
}
