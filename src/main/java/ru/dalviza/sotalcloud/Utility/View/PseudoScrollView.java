/*
 * Provides two-axis scrolling over a virtual content area and mirrors the scroll offsets onto
 * other scroll views. The constructor nests an empty content view inside a ScrollView, and that
 * ScrollView inside a HorizontalScrollView, which is the single child of this group. The inner
 * views' scroll callbacks push each new offset to every view in horizontalScrollList or
 * verticalScrollList. The empty view's size comes only from setContentSize, so nothing scrolls
 * until that is called with sizes larger than this view. Touches on the empty view are recorded in
 * screen coordinates, and a click is handed to the first view in touchViewList whose on-screen
 * bounds contain that point.
 */
package ru.dalviza.sotalcloud.Utility.View;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class PseudoScrollView extends ViewGroup {

    private final View pseudoContentView;
    private final ScrollView verticalScrollView;
    private final HorizontalScrollView horizontalScrollView;

    // scroll views kept in sync with this view's scroll position
    public final List<HorizontalScrollView> horizontalScrollList = new ArrayList<HorizontalScrollView>();
    public final List<ScrollView> verticalScrollList = new ArrayList<ScrollView>();

    /**
     * Click targets, checked in list order when the empty content is clicked; only the first hit
     * gets callOnClick, and views with no parent are skipped.
     */
    public final List<View> touchViewList = new ArrayList<View>();

    /**
     * Size reported by the empty content view; both start at 0, which gives no scroll range.
     */
    private int contentWidth;
    private int contentHeight;

    /**
     * Screen position of the latest touch on the empty content, written in its onTouchEvent and
     * read by its click listener.
     */
    private final Point lastTouchPosition = new Point();

    public PseudoScrollView(Context context) {
        this(context, null);
    }

    public PseudoScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PseudoScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setFilterTouchesWhenObscured(true);

        pseudoContentView = new View(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Ignores the parent's specs so the scroll views see exactly the size given to
                // setContentSize.
                setMeasuredDimension(contentWidth, contentHeight);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                int screenPos[] = {0, 0};
                getLocationOnScreen(screenPos);

                // Stored before super.onTouchEvent, which is where the click is dispatched on
                // release, so the click listener sees the release point.
                lastTouchPosition.x = Math.round(event.getX()) + screenPos[0];
                lastTouchPosition.y = Math.round(event.getY()) + screenPos[1];

                return super.onTouchEvent(event);
            }
        };

        verticalScrollView = new ScrollView(context) {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                // Only the vertical offset is forwarded; followers are scrolled to x 0.
                verticalScroll(t);
            }
        };

        horizontalScrollView = new HorizontalScrollView(context) {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                horizontalScroll(l);
            }
        };

        createContent(context);
    }

    @Override
    public void setScrollX(int value) {
        // Forwarded to the inner scroll view, whose onScrollChanged then moves the synced views as
        // well; this group's own offset stays unchanged.
        horizontalScrollView.setScrollX(value);
    }

    @Override
    public void setScrollY(int value) {
        verticalScrollView.setScrollY(value);
    }

    private void createContent(Context context) {
        horizontalScrollView.setHorizontalScrollBarEnabled(false);
        horizontalScrollView.setVerticalScrollBarEnabled(false);
        verticalScrollView.setHorizontalScrollBarEnabled(false);
        verticalScrollView.setVerticalScrollBarEnabled(false);

        // Nesting order matters: the horizontal view moves the vertical one sideways, and the
        // vertical one moves the content up and down.
        verticalScrollView.addView(pseudoContentView);
        horizontalScrollView.addView(verticalScrollView);

        addView(horizontalScrollView);

        pseudoContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int counts[] = {0, 0};

                for(int i = 0; i < touchViewList.size(); i++) {
                    View view = touchViewList.get(i);

                    if(view.getParent() == null) continue;

                    view.getLocationOnScreen(counts);

                    // Bounds are inclusive: a view at screen (100, 200) sized 50x40 takes touches
                    // from x 100 to 150 and from y 200 to 240.
                    if(lastTouchPosition.x < counts[0]) continue;
                    if(lastTouchPosition.y < counts[1]) continue;
                    if(lastTouchPosition.x > (counts[0] + view.getWidth())) continue;
                    if(lastTouchPosition.y > (counts[1] + view.getHeight())) continue;

                    view.callOnClick();
                    break;
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int w = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        // The only child is the horizontal scroll view added in the constructor; it is forced to
        // this view's full size whatever the spec modes are.
        getChildAt(0).measure(w, h);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        getChildAt(0).layout(0, 0, r - l, b - t);
    }

    private void horizontalScroll(int l) {
        // Each follower is set to (l, 0), so any vertical offset it had is reset.
        for(HorizontalScrollView scrollView : horizontalScrollList)
            scrollView.scrollTo(l, 0);
    }

    private void verticalScroll(int t) {
        // Each follower is set to (0, t), so any horizontal offset it had is reset.
        for(ScrollView scrollView : verticalScrollList)
            scrollView.scrollTo(0, t);
    }

    public void setContentSize(int width, int height) {
        contentWidth = width;
        contentHeight = height;
        // Remeasures the content so the scroll ranges follow the new size.
        pseudoContentView.requestLayout();
    }

    public void setHorizontalScroll(int x) {
        // Posted so the scroll runs after pending layout, once the content has its new width and
        // the offset is not clamped to the old, smaller range.
        horizontalScrollView.post(() -> horizontalScrollView.scrollTo(x, 0));
    }
}
