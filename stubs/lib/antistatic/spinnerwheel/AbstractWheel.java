// Stand-in for the android-spinnerwheel library (antistatic.spinnerwheel), which no registry serves.
// Called members only, written from the app's callers.
package antistatic.spinnerwheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import antistatic.spinnerwheel.adapters.WheelViewAdapter;

/**
 * A spinning wheel of items: the current item in the middle, its neighbours above and below.
 * Dragging turns the wheel; on release it settles on the nearest item. A cyclic wheel wraps
 * around from the last item to the first.
 */
public abstract class AbstractWheel extends View {
    private static final int VISIBLE_ITEMS = 5;

    private WheelViewAdapter adapter;
    private int currentItem;
    private boolean cyclic;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    private final List<View> itemViews = new ArrayList<>();
    private final Paint linePaint = new Paint();
    private float lastY;
    private float dragOffset;
    private boolean scrolling;

    public AbstractWheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        linePaint.setColor(0xff888888);
        linePaint.setStrokeWidth(2);
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        this.adapter = viewAdapter;
        itemViews.clear();
        if (adapter != null && currentItem >= adapter.getItemsCount()) {
            currentItem = Math.max(0, adapter.getItemsCount() - 1);
        }
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count == 0) return;
        if (index < 0 || index >= count) {
            if (!cyclic) return;
            index = ((index % count) + count) % count;
        }
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
                listener.onChanged(this, old, currentItem);
            }
            invalidate();
        }
    }

    public void setCyclic(boolean isCyclic) {
        this.cyclic = isCyclic;
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    private int itemHeight() {
        int h = getHeight() > 0 ? getHeight() / VISIBLE_ITEMS : 0;
        return h > 0 ? h : (int) (40 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wanted = (int) (40 * getResources().getDisplayMetrics().density) * VISIBLE_ITEMS;
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count == 0) return;
        int itemHeight = itemHeight();
        int middle = (getHeight() - itemHeight) / 2;
        int shift = Math.round(dragOffset / itemHeight);
        float rest = dragOffset - shift * itemHeight;
        for (int slot = -VISIBLE_ITEMS / 2 - 1; slot <= VISIBLE_ITEMS / 2 + 1; slot++) {
            int index = currentItem - shift + slot;
            if (cyclic) index = ((index % count) + count) % count;
            else if (index < 0 || index >= count) continue;
            int cache = slot + VISIBLE_ITEMS / 2 + 1;
            while (itemViews.size() <= cache) itemViews.add(null);
            View item = adapter.getItem(index, itemViews.get(cache), null);
            if (item == null) continue;
            itemViews.set(cache, item);
            item.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
            item.layout(0, 0, getWidth(), itemHeight);
            canvas.save();
            canvas.translate(0, middle + slot * itemHeight + rest);
            item.draw(canvas);
            canvas.restore();
        }
        canvas.drawLine(0, middle, getWidth(), middle, linePaint);
        canvas.drawLine(0, middle + itemHeight, getWidth(), middle + itemHeight, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || adapter == null || adapter.getItemsCount() == 0) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                dragOffset = 0;
                scrolling = true;
                for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
                    listener.onScrollingStarted(this);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                dragOffset += event.getY() - lastY;
                lastY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!scrolling) return false;
                scrolling = false;
                int steps = Math.round(dragOffset / itemHeight());
                dragOffset = 0;
                if (steps == 0 && event.getAction() == MotionEvent.ACTION_UP) {
                    // A tap above or below the middle moves the wheel by one item.
                    float middle = getHeight() / 2f;
                    if (Math.abs(event.getY() - middle) > itemHeight() / 2f) {
                        steps = event.getY() < middle ? 1 : -1;
                    }
                    performClick();
                }
                int target = currentItem - steps;
                if (!cyclic) target = Math.max(0, Math.min(adapter.getItemsCount() - 1, target));
                setCurrentItem(target);
                invalidate();
                for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
                    listener.onScrollingFinished(this);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
