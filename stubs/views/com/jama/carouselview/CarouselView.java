// Small stand-in for CarouselView of the CarouselView library (com.jama.carouselview), written here
// because no registry here serves that library. A horizontal RecyclerView of `size` pages, each
// inflated from the `setResource` layout and bound by the listener, with a row of dots below it.
package com.jama.carouselview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.jama.carouselview.enums.IndicatorAnimationType;
import com.jama.carouselview.enums.OffsetType;

public class CarouselView extends LinearLayout {
    /**
     * Automatic page turns wait a fixed 2500 ms in this stub, while the library's CarouselView
     * lets callers change the delay with setAutoPlayDelay.
     */
    private static final long AUTO_PLAY_DELAY = 2500;

    private final RecyclerView recyclerView;
    private final LinearLayoutManager layoutManager;
    private final Dots indicator;
    private final PagerSnapHelper snapHelper = new PagerSnapHelper() {
        @Override
        public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager lm, View target) {
            return new int[]{distance(target), 0};
        }

        @Override
        public View findSnapView(RecyclerView.LayoutManager lm) {
            return nearest();
        }
    };

    private int size;
    private int resource;
    private int spacing;
    private int currentItem;
    private boolean autoPlay;
    private boolean scaleOnScroll;
    private boolean snapping = true;
    private int alignTo = -1;
    private OffsetType offsetType = OffsetType.START;
    private CarouselViewListener listener;

    private final Runnable autoPlayTick = new Runnable() {
        @Override
        public void run() {
            scrollTo((currentItem + 1) % size, true);
            postDelayed(this, AUTO_PLAY_DELAY);
        }
    };

    private final Runnable align = new Runnable() {
        @Override
        public void run() {
            View view = alignTo < 0 ? null : layoutManager.findViewByPosition(alignTo);
            alignTo = -1;
            if (view != null) recyclerView.scrollBy(distance(view), 0);
        }
    };

    public CarouselView(Context context) {
        this(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false) {
            @Override
            public void onLayoutCompleted(RecyclerView.State state) {
                super.onLayoutCompleted(state);
                update();
                if (alignTo >= 0) recyclerView.post(align);
            }

            @Override
            public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
                int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
                update();
                return scrolled;
            }
        };
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new Spacing());
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        indicator = new Dots(context);
        addView(indicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setResource(int resource) {
        this.resource = resource;
    }

    public void setCarouselViewListener(CarouselViewListener listener) {
        this.listener = listener;
    }

    public void setCarouselOffset(OffsetType offsetType) {
        this.offsetType = offsetType;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public void setScaleOnScroll(boolean scaleOnScroll) {
        this.scaleOnScroll = scaleOnScroll;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void enableSnapping(boolean snapping) {
        this.snapping = snapping;
    }

    public void hideIndicator(boolean hide) {
        indicator.setVisibility(hide ? GONE : VISIBLE);
    }

    // The dots move from page to page without animation, whatever the type.
    public void setIndicatorAnimationType(IndicatorAnimationType type) {
    }

    public void show() {
        recyclerView.setAdapter(new Pages());
        snapHelper.attachToRecyclerView(snapping ? recyclerView : null);
        indicator.requestLayout();
        restartAutoPlay();
    }

    public void setCurrentItem(int position) {
        scrollTo(position, false);
    }

    private void scrollTo(int position, boolean smooth) {
        if (position < 0 || position >= size) return;
        currentItem = position;
        if (smooth) {
            LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
                @Override
                public int calculateDxToMakeVisible(View view, int snapPreference) {
                    return -distance(view);
                }
            };
            scroller.setTargetPosition(position);
            layoutManager.startSmoothScroll(scroller);
        } else {
            alignTo = position;
            layoutManager.scrollToPosition(position);
        }
        indicator.invalidate();
    }

    // How far the list must scroll for the page to sit where the offset type puts it.
    private int distance(View view) {
        if (offsetType == OffsetType.CENTER)
            return (view.getLeft() + view.getRight() - recyclerView.getWidth()) / 2;
        return view.getLeft() - spacing - ((RecyclerView.LayoutParams) view.getLayoutParams()).leftMargin;
    }

    private View nearest() {
        View best = null;
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View child = layoutManager.getChildAt(i);
            if (best == null || Math.abs(distance(child)) < Math.abs(distance(best))) best = child;
        }
        return best;
    }

    private void update() {
        View current = nearest();
        if (current == null) return;
        int position = layoutManager.getPosition(current);
        if (!recyclerView.canScrollHorizontally(1) && recyclerView.canScrollHorizontally(-1))
            position = size - 1;
        if (alignTo < 0 && position != currentItem) {
            currentItem = position;
            indicator.invalidate();
        }
        if (!scaleOnScroll) return;
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View child = layoutManager.getChildAt(i);
            float away = Math.min(1f, Math.abs(distance(child)) / (float) Math.max(1, child.getWidth()));
            child.setScaleX(1f - 0.2f * away);
            child.setScaleY(1f - 0.2f * away);
        }
    }

    private void restartAutoPlay() {
        removeCallbacks(autoPlayTick);
        if (autoPlay && size > 1 && isAttachedToWindow()) postDelayed(autoPlayTick, AUTO_PLAY_DELAY);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        restartAutoPlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(autoPlayTick);
        super.onDetachedFromWindow();
    }

    private class Pages extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(getContext()).inflate(resource, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (listener != null) listener.onBindView(holder.itemView, position);
        }

        @Override
        public int getItemCount() {
            return size;
        }
    }

    // Spacing between pages; with CENTER the first and last page get room to reach the middle.
    private class Spacing extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
            int edge = spacing;
            if (offsetType == OffsetType.CENTER) {
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
                int width = layoutManager.getWidth();
                view.measure(ViewGroup.getChildMeasureSpec(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                                lp.leftMargin + lp.rightMargin, lp.width),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                edge = Math.max(0, (width - view.getMeasuredWidth() - lp.leftMargin - lp.rightMargin) / 2);
            }
            outRect.left = position == 0 ? edge : spacing / 2;
            outRect.right = position == state.getItemCount() - 1 ? edge : spacing - spacing / 2;
        }
    }

    private class Dots extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float step = 12 * getResources().getDisplayMetrics().density;

        Dots(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(resolveSize((int) (size * step), widthMeasureSpec),
                    resolveSize((int) (step * 1.5f), heightMeasureSpec));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float x = (getWidth() - size * step + step) / 2;
            for (int i = 0; i < size; i++, x += step) {
                paint.setColor(i == currentItem ? 0xFF616161 : 0xFFC8C8C8);
                canvas.drawCircle(x, getHeight() / 2f, step / (i == currentItem ? 3.5f : 4.5f), paint);
            }
        }
    }
}
