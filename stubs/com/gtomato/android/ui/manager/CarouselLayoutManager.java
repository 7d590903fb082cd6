// Stand-in for the gtomato carousel library (com.gtomato.android:carouselview), which no package
// registry serves. Written from the app's calls only; it is not the original library's code.
package com.gtomato.android.ui.manager;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.gtomato.android.ui.widget.CarouselView;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal carousel layout. The scroll state is one number, {@link #getScrollPosition()}, in
 * items: 2.0 means item 2 sits in the centre, 2.5 means halfway between items 2 and 3.
 * Every child is laid out centred in the view (horizontally and vertically); its place along the
 * row comes from the {@link CarouselView.ViewTransformer}, called with the child's distance from the
 * centre in items. Without a transformer, children are translated side by side, one item width
 * apart. When infinite, positions run past both ends and the adapter position is
 * {@code floorMod(position, itemCount)}.
 */
public class CarouselLayoutManager extends RecyclerView.LayoutManager {

    private float scrollPosition;
    private int pendingPosition = RecyclerView.NO_POSITION;
    /** Width of one item (decorations and margins included), measured on each layout. */
    private int itemWidth;
    private boolean infinite;
    private int extraVisibleChilds = 1;
    private CarouselView.ViewTransformer transformer;

    /** FirstBack, the only order: of two children at the same distance, the lower position is drawn behind. */
    public CarouselLayoutManager setDrawOrder(CarouselView.DrawOrder drawOrder) {
        return this;
    }

    public void setInfinite(boolean infinite) {
        this.infinite = infinite;
        requestLayout();
    }

    /** Children laid out on each side beyond those needed to fill the view. */
    public void setExtraVisibleChilds(int extraVisibleChilds) {
        this.extraVisibleChilds = Math.max(0, extraVisibleChilds);
        requestLayout();
    }

    public int getExtraVisibleChilds() {
        return extraVisibleChilds;
    }

    public void setTransformer(CarouselView.ViewTransformer transformer) {
        this.transformer = transformer;
        if (transformer != null) {
            transformer.onAttach(this);
        }
        requestLayout();
    }

    /** Scroll state in items (fractional while between two items). */
    public float getScrollPosition() {
        return scrollPosition;
    }

    public int getItemWidth() {
        return itemWidth;
    }

    /** The position nearest the centre (any int when infinite, else 0..itemCount-1). */
    public int getCurrentPosition() {
        if (pendingPosition != RecyclerView.NO_POSITION) {
            return clamp(pendingPosition, getItemCount());
        }
        return clamp(Math.round(scrollPosition), getItemCount());
    }

    /** True between scrollToPosition and the layout that applies it. */
    public boolean hasPendingPosition() {
        return pendingPosition != RecyclerView.NO_POSITION;
    }

    public int toAdapterPosition(int position) {
        int count = getItemCount();
        return count == 0 ? RecyclerView.NO_POSITION : Math.floorMod(position, count);
    }

    /** Pixels to scroll so that {@code position} (clamped when not infinite) is centred. */
    public int distanceTo(int position) {
        int target = clamp(position, getItemCount());
        return Math.round((target - scrollPosition) * itemWidth);
    }

    /** Drops a sub-pixel remainder so the current item is exactly centred. */
    public void snapToCurrent() {
        int current = getCurrentPosition();
        if (!hasPendingPosition() && scrollPosition != current) {
            scrollPosition = current;
            requestLayout();
        }
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public boolean canScrollHorizontally() {
        return getItemCount() > 1;
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        scrollPosition = 0;
        pendingPosition = RecyclerView.NO_POSITION;
    }

    @Override
    public void scrollToPosition(int position) {
        pendingPosition = position;
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        if (itemWidth == 0 || getChildCount() == 0) {
            scrollToPosition(position);
        } else {
            recyclerView.smoothScrollBy(distanceTo(position), 0);
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (pendingPosition != RecyclerView.NO_POSITION && state.getItemCount() > 0) {
            scrollPosition = clamp(pendingPosition, state.getItemCount());
            pendingPosition = RecyclerView.NO_POSITION;
        }
        fill(recycler, state);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int count = state.getItemCount();
        if (dx == 0 || count == 0 || itemWidth == 0 || getChildCount() == 0) {
            return 0;
        }
        float target = scrollPosition + dx / (float) itemWidth;
        int consumed = dx;
        if (!infinite) {
            float clamped = Math.max(0, Math.min(count - 1, target));
            if (clamped != target) {
                consumed = Math.round((clamped - scrollPosition) * itemWidth);
                target = clamped;
            }
        }
        scrollPosition = target;
        fill(recycler, state);
        return consumed;
    }

    private int clamp(int position, int count) {
        if (infinite || count == 0) {
            return position;
        }
        return Math.max(0, Math.min(count - 1, position));
    }

    /** Lays out the children around the centre again, from scratch. */
    private void fill(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int count = state.getItemCount();
        if (count > 0) {
            if (!infinite) {
                scrollPosition = Math.max(0, Math.min(count - 1, scrollPosition));
            }
            int center = Math.round(scrollPosition);

            // The centre item gives the item width, which decides how many neighbours are needed.
            View centerView = recycler.getViewForPosition(Math.floorMod(center, count));
            measureChildWithMargins(centerView, 0, 0);
            itemWidth = Math.max(1, decoratedWidth(centerView));
            int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int side = (int) Math.ceil(contentWidth / 2f / itemWidth) + extraVisibleChilds;

            int first;
            int last;
            if (infinite) {
                // Never more children than items, so no adapter position is shown twice. With an
                // even count the spare child goes on the side being scrolled towards.
                int before = (count - 1) / 2;
                int after = count / 2;
                if (scrollPosition < center) {
                    before = after;
                    after = (count - 1) / 2;
                }
                first = center - Math.min(side, before);
                last = center + Math.min(side, after);
            } else {
                first = Math.max(0, center - side);
                last = Math.min(count - 1, center + side);
            }

            // Farthest from the centre drawn first, so the current item is on top. Between two at
            // the same distance, the lower position is drawn behind (FirstBack).
            List<Integer> order = new ArrayList<>();
            for (int p = first; p <= last; p++) {
                order.add(p);
            }
            final float pos = scrollPosition;
            order.sort((a, b) -> {
                int byDistance = Float.compare(Math.abs(b - pos), Math.abs(a - pos));
                return byDistance != 0 ? byDistance : Integer.compare(a, b);
            });

            for (int p : order) {
                View child = p == center ? centerView : recycler.getViewForPosition(Math.floorMod(p, count));
                addView(child);
                measureChildWithMargins(child, 0, 0);
                int w = decoratedWidth(child);
                int h = decoratedHeight(child);
                int left = getPaddingLeft() + (contentWidth - w) / 2;
                int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - h) / 2;
                layoutDecoratedWithMargins(child, left, top, left + w, top + h);
                float offset = p - pos;
                if (transformer != null) {
                    transformer.transform(child, offset);
                } else {
                    child.setTranslationX(offset * itemWidth);
                }
            }
        }
        // Whatever was not laid out again goes back to the pool.
        for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList())) {
            recycler.recycleView(holder.itemView);
        }
    }

    private int decoratedWidth(View child) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        return getDecoratedMeasuredWidth(child) + lp.leftMargin + lp.rightMargin;
    }

    private int decoratedHeight(View child) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        return getDecoratedMeasuredHeight(child) + lp.topMargin + lp.bottomMargin;
    }
}
