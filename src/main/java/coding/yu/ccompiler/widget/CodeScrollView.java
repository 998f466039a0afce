/*
 * A ScrollView that watches its own touch stream for taps and still passes every event to normal
 * scrolling. A down records the position and resets the gesture flags. A move of more than 20
 * pixels on either axis marks the gesture as a drag. An up with no drag and no long press counts
 * as a tap, and two taps less than 500 ms apart call onSimpleTap.
 */
package coding.yu.ccompiler.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

/**
 * 代码区域ScrollView, 主要监测单击和双击事件
 */
public class CodeScrollView extends ScrollView {

    /**
     * Holds the time of the previous tap. It is updated on every tap, so a third quick tap also
     * pairs with the second one.
     */
    private long lastTapTime;
    private Runnable longPressRunnable;
    private int downX, downY;
    private boolean moved, longPressed, released;
    private Runnable clickRunnable;

    private SimpleTouchListener touchListener;

    /**
     * onTouchEvent calls this listener without a null check when a double tap is detected, so it
     * has to be set first.
     */
    public void setOnSimpleTouchListener(SimpleTouchListener listener) {
        this.touchListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    int touchCount;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                touchCount++;
                longPressed = false;
                released = false;
                moved = false;
                postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_MOVE:
                // Once moved is set, it stays set until the next down, so a finger that drifts
                // back to its start point still does not count as a tap.
                if (!moved) {
                    // 只有当手指移动超过20，才判断为移动
                    if (Math.abs(downX - x) > 20 || Math.abs(downY - y) > 20) {
                        moved = true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!moved && !longPressed) {
                    post(clickRunnable);
                    // Example: taps at 1000 ms and 1300 ms are 300 ms apart, which is under 500,
                    // so the listener fires. Taps at 1000 ms and 1600 ms do not.
                    if (System.currentTimeMillis() - lastTapTime < 500) {
                        touchListener.onSimpleTap();
                    }
                    lastTapTime = System.currentTimeMillis();
                }
                released = true;
                break;

        }

        // Every event still reaches ScrollView, whose result is returned, so scrolling works
        // whatever the tap tracking decides.
        return super.onTouchEvent(ev);
    }

    public CodeScrollView(Context context) {
        super(context);
    }

    public CodeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface SimpleTouchListener {
        void onSimpleTap();
    }
}
