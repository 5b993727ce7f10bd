/*
 * A linear layout that reports raw press and release to an OnLongPress listener instead of
 * detecting a long press itself. Down calls pressDown, and up or cancel calls pressUp. Any timing
 * of the hold is left to the listener.
 */
package lvbu.wang.francemobile.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class LongPressLinearLayout extends LinearLayout {

    private OnLongPress mOnLongPress;

    public void setOnLongPress(OnLongPress mOnLongPress) {
        this.mOnLongPress = mOnLongPress;
    }

    public interface OnLongPress {
        void pressDown();

        void pressUp();
    }

    public LongPressLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LongPressLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LongPressLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returning true for every event claims the gesture at ACTION_DOWN, so the later UP or CANCEL
     * is delivered here too; the layout consumes every touch that reaches it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.e("mainHHH", "key down down");
                // The listener is optional; without one the touch is still consumed.
                if (mOnLongPress != null) {
                    mOnLongPress.pressDown();
                }
                break;
            case MotionEvent.ACTION_UP:
                Log.e("mainHHH", "key up up");
                if (mOnLongPress != null) {
                    mOnLongPress.pressUp();
                }
                break;
            // A cancelled gesture, such as a parent taking over a scroll, also ends the press, so
            // the listener sees a release however the gesture ends.
            case MotionEvent.ACTION_CANCEL:
                Log.e("mainHHH", "key cancel cancel");
                if (mOnLongPress != null) {
                    mOnLongPress.pressUp();
                }
                break;
            default:
                break;
        }
        return true;
    }

}
