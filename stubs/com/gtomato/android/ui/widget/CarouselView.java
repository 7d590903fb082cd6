// Stand-in for the gtomato carousel library (com.gtomato.android:carouselview), which no package
// registry serves. Written from the app's calls only; it is not the original library's code.
package com.gtomato.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.OverScroller;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.gtomato.android.ui.manager.CarouselLayoutManager;

/**
 * A horizontal RecyclerView carousel that always comes to rest with one item centred: the
 * current position. After every scroll, fling, smoothScrollToPosition or scrollToPosition it
 * settles, then tells the {@link OnItemSelectedListener} about a changed current item and the
 * {@link OnScrollListener} that scrolling ended. Setting an adapter selects its first item once it
 * has been laid out.
 */
public class CarouselView extends RecyclerView {

    /** Told about scrolling; every method does nothing unless overridden. */
    public abstract static class OnScrollListener {
        /** While scrolling: the centred position, its adapter position, and offset in items (-0.5..0.5). */
        public void onScrolled(CarouselView carouselView, int position, int adapterPosition, float offset) {
        }

        /** Once the carousel has settled after a scroll. */
        public void onScrollEnd(CarouselView carouselView) {
        }
    }

    public interface OnItemSelectedListener {
        void onItemSelected(CarouselView carouselView, int position, int adapterPosition, RecyclerView.Adapter adapter);

        void onItemDeselected(CarouselView carouselView, int position, int adapterPosition, RecyclerView.Adapter adapter);
    }

    /** Places each child; {@code position} is the child's distance from the centre in items. */
    public interface ViewTransformer {
        void onAttach(CarouselLayoutManager layoutManager);

        void transform(View view, float position);
    }

    /** Which of two children at the same distance from the centre is drawn behind the other. */
    public enum DrawOrder {
        /** The lower position is drawn behind. */
        FirstBack
    }

    private OnScrollListener scrollListener;
    private OnItemSelectedListener itemSelectedListener;
    private boolean enableFling = true;
    private boolean scrollingAlignToViews = true;
    /** The position last reported through onItemSelected, NO_POSITION before the first. */
    private int selectedPosition = NO_POSITION;
    private boolean scrollEndPending;
    private final Runnable settleRunnable = this::settle;

    public CarouselView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CarouselView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(new CarouselLayoutManager());
    }

    @Override
    public CarouselLayoutManager getLayoutManager() {
        return (CarouselLayoutManager) super.getLayoutManager();
    }

    public CarouselView setInfinite(boolean infinite) {
        getLayoutManager().setInfinite(infinite);
        return this;
    }

    public CarouselView setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
        return this;
    }

    public CarouselView setOnItemSelectedListener(OnItemSelectedListener listener) {
        itemSelectedListener = listener;
        return this;
    }

    // getEnableFling/setEnableFling (void) make the Kotlin property `enableFling`.
    public boolean getEnableFling() {
        return enableFling;
    }

    /** True: a fling may travel several items. False: a fling moves one item at most. */
    public void setEnableFling(boolean enableFling) {
        this.enableFling = enableFling;
    }

    // void setter, so Kotlin sees the property `extraVisibleChilds`.
    public int getExtraVisibleChilds() {
        return getLayoutManager().getExtraVisibleChilds();
    }

    public void setExtraVisibleChilds(int extraVisibleChilds) {
        getLayoutManager().setExtraVisibleChilds(extraVisibleChilds);
    }

    /** True (the default): after a drag, scroll on until an item is centred. False: stay put. */
    public CarouselView setScrollingAlignToViews(boolean scrollingAlignToViews) {
        this.scrollingAlignToViews = scrollingAlignToViews;
        return this;
    }

    public void setTransformer(ViewTransformer transformer) {
        getLayoutManager().setTransformer(transformer);
    }

    public int getCurrentPosition() {
        return getLayoutManager().getCurrentPosition();
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        selectedPosition = NO_POSITION;
        super.setAdapter(adapter);
        postSettle();
    }

    @Override
    public void scrollToPosition(int position) {
        scrollEndPending = true;
        super.scrollToPosition(position);
        postSettle();
    }

    @Override
    public void smoothScrollToPosition(int position) {
        scrollEndPending = true;
        super.smoothScrollToPosition(position);
        if (getScrollState() == SCROLL_STATE_IDLE) {
            // Already there (or not laid out yet): nothing animates, so settle straight away.
            postSettle();
        }
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        CarouselLayoutManager lm = getLayoutManager();
        if (lm.getItemWidth() == 0 || Math.abs(velocityX) < getMinFlingVelocity()) {
            return false;
        }
        velocityX = Math.max(-getMaxFlingVelocity(), Math.min(getMaxFlingVelocity(), velocityX));
        float pos = lm.getScrollPosition();
        int target;
        if (enableFling) {
            OverScroller scroller = new OverScroller(getContext());
            scroller.fling(0, 0, velocityX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
            target = Math.round(pos + scroller.getFinalX() / (float) lm.getItemWidth());
        } else {
            target = velocityX > 0 ? (int) Math.floor(pos) + 1 : (int) Math.ceil(pos) - 1;
        }
        int dx = lm.distanceTo(target);
        if (dx == 0) {
            return false;
        }
        smoothScrollBy(dx, 0);
        return true;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (scrollListener != null && getAdapter() != null && getAdapter().getItemCount() > 0) {
            CarouselLayoutManager lm = getLayoutManager();
            int position = lm.getCurrentPosition();
            scrollListener.onScrolled(this, position, lm.toAdapterPosition(position),
                    lm.getScrollPosition() - position);
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) {
            postSettle();
        } else {
            scrollEndPending = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        postSettle();
    }

    private void postSettle() {
        removeCallbacks(settleRunnable);
        post(settleRunnable);
    }

    /**
     * Posted after layout, adapter change and scrolling, so it runs outside all of them: first
     * scrolls on until an item is centred (when aligning), then reports a new current item and
     * the end of a scroll.
     */
    private void settle() {
        Adapter adapter = getAdapter();
        if (getScrollState() != SCROLL_STATE_IDLE || adapter == null || adapter.getItemCount() == 0) {
            return;
        }
        CarouselLayoutManager lm = getLayoutManager();
        if (scrollingAlignToViews && !lm.hasPendingPosition()) {
            int dx = lm.distanceTo(lm.getCurrentPosition());
            if (dx != 0) {
                smoothScrollBy(dx, 0);
                if (getScrollState() != SCROLL_STATE_IDLE) {
                    return; // settles again when this scroll ends
                }
            }
            lm.snapToCurrent();
        }
        int position = lm.getCurrentPosition();
        if (position != selectedPosition) {
            int previous = selectedPosition;
            selectedPosition = position;
            if (itemSelectedListener != null) {
                if (previous != NO_POSITION) {
                    itemSelectedListener.onItemDeselected(this, previous, lm.toAdapterPosition(previous), adapter);
                }
                itemSelectedListener.onItemSelected(this, position, lm.toAdapterPosition(position), adapter);
            }
        }
        if (scrollEndPending) {
            scrollEndPending = false;
            if (scrollListener != null) {
                scrollListener.onScrollEnd(this);
            }
        }
    }
}
