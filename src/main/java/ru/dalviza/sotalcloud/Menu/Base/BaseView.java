/*
 * A FrameLayout base that sizes itself to its largest child plus that child's margins, grows by
 * the shadow inset when a shadow is present, and places every child at its top-left margin shifted
 * by that inset. An optional ShadowView is inserted at index 0 and stretched over the whole
 * bounds. It is left out of content sizing. setShadow creates, updates or removes it, and
 * measuring, layout and getShadowInset all read its inset. The class also has helpers to inflate
 * layouts and load backgrounds, to report margins and the on-screen frame, to switch registered
 * NetImageViews active, and to re-apply style through the updateStyle hook.
 */
package ru.dalviza.sotalcloud.Menu.Base;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ru.dalviza.sotalcloud.Utility.Data.ImageLoader;
import ru.dalviza.sotalcloud.Utility.Data.Inset;
import ru.dalviza.sotalcloud.Utility.Data.Size;
import ru.dalviza.sotalcloud.Utility.Shadow.ShadowOption;
import ru.dalviza.sotalcloud.Utility.Shadow.ShadowView;
import ru.dalviza.sotalcloud.Utility.Style.StyleService;
import ru.dalviza.sotalcloud.Utility.View.NetImageView;

public class BaseView extends FrameLayout
{
    @NonNull
    protected StyleService style = StyleService.Companion.getShared();
    /**
     * Subclasses register image views here so that setActive can switch all of them on or off
     * together.
     */
    protected final List<NetImageView> imageViewList = new ArrayList<>();
    @NonNull
    protected final Context context;
    
    @Nullable
    private ShadowView shadowView;

    // MARK: -

    public BaseView(Context context)
    {
        this(context, null);
        init();
    }

    public BaseView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
        init();
    }

    public BaseView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
        this.context = context;
    }

    // MARK: -

    public void setStyle(@NonNull final StyleService style)
    {
        this.style = style;
        // The field is assigned before updateStyle runs, so overrides of the hook see the new
        // style.
        updateStyle();
    }

    private void init()
    {
        // Android then discards touches delivered while another visible window covers this view.
        this.setFilterTouchesWhenObscured(true);
    }

    // MARK: -

    protected static View createView(final Context context, final int viewID)
    {
        // Inflating with no parent means the root's layout_ attributes from XML are not turned
        // into layout params.
        return LayoutInflater.from(context).inflate(viewID, null, false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final Size content = contentSize(widthMeasureSpec, heightMeasureSpec);

        int width;
        // Mode 0 is MeasureSpec.UNSPECIFIED. In that case, or with wrap_content, the view takes
        // its content size, which needs layout params to be set. Example: children 100x40 with 8px
        // left and right margins and 50x80 give content 116x80; a shadow inset of 10 on each side
        // then makes the width 136.
        if (MeasureSpec.getMode(widthMeasureSpec)  == 0 || getLayoutParams().width == LayoutParams.WRAP_CONTENT)
        {
            width = content.width;

            if (shadowView != null)
            {
                width += shadowView.getInset().horizontalInset();
            }
        }
        else
        {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }

        int height;
        if (MeasureSpec.getMode(heightMeasureSpec) == 0 || getLayoutParams().height == LayoutParams.WRAP_CONTENT)
        {
            height = content.height;

            if (shadowView != null)
            {
                height += shadowView.getInset().verticalInset();
            }
        }
        else
        {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }

        setMeasuredDimension(width, height);
    }

    @NonNull
    private Size contentSize(int widthMeasureSpec, int heightMeasureSpec)
    {
        final Size size = new Size();

        for (int i = 0; i < getChildCount(); i++)
        {
            final View child = getChildAt(i);
            // The shadow spans the whole view, so counting it would feed the previous size back
            // into the content size.
            if (child == shadowView) continue;

            final Size childSize = contentSize(child, widthMeasureSpec, heightMeasureSpec);
            size.width = Math.max(size.width, childSize.width);
            size.height = Math.max(size.height, childSize.height);
        }

        return size;
    }

    @NonNull
    private Size contentSize(@NonNull final View child, int widthMeasureSpec, int heightMeasureSpec)
    {
        final Size childSize = new Size();

        // Children get the parent's measure specs unchanged; margins are added afterwards and not
        // subtracted from the spec first.
        child.measure(widthMeasureSpec, heightMeasureSpec);

        childSize.width = child.getMeasuredWidth();
        childSize.height = child.getMeasuredHeight();

        // The cast needs the child's params to be FrameLayout.LayoutParams, which addView on this
        // FrameLayout produces by default.
        final LayoutParams childParameters = (LayoutParams)child.getLayoutParams();

        childSize.width += childParameters.leftMargin + childParameters.rightMargin;
        childSize.height += childParameters.topMargin + childParameters.bottomMargin;

        return childSize;
    }

    // MARK: -

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Gravity is ignored. Example: a child with left margin 8 under a shadow whose left inset
        // is 10 is placed at x = 18, at its measured size.
        final int width = right - left;
        final int height = bottom - top;

        for (int i = 0; i < getChildCount(); i++)
        {
            final View child =  getChildAt(i);
            
            if (child == shadowView)
            {
                // The shadow covers the full bounds, which is why the width and height in
                // onMeasure include its inset.
                child.layout(0, 0, width, height);
            }
            else
            {
                final LayoutParams parameters = (LayoutParams)child.getLayoutParams();

                int L = parameters.leftMargin;
                int T = parameters.topMargin;
                
                if (shadowView != null)
                {
                    L += shadowView.getInset().left;
                    T += shadowView.getInset().top;
                }

                child.layout(L, T, L + child.getMeasuredWidth(), T + child.getMeasuredHeight());
            }
        }
    }

    // MARK: -

    @NonNull
    protected View createViewFromLayout(final int layoutId)
    {
        return LayoutInflater.from(context).inflate(layoutId, null, false);
    }

    @NonNull
    protected View createViewFromLayout(final int layoutId, final ViewGroup parent)
    {
        // Attaching to parent makes inflate return the parent itself, so the new view is fetched
        // as child 0. That is only the inflated view when the parent was empty beforehand.
        LayoutInflater.from(context).inflate(layoutId, parent, true);
        return parent.getChildAt(0);
    }

    // MARK: -

    protected void setBackground(final int viewID, final String link, final int color)
    {
        // The id must exist in this view's hierarchy, otherwise the lookup yields null.
        setBackground(findViewById(viewID), link, color);
    }

    protected void setBackground(View view, final String link, final int color)
    {
        // Every view gets the color. Only ImageView targets additionally load the image at link
        // through ImageLoader.
        view.setBackgroundColor(color);

        if (view instanceof ImageView)
        {
            final ImageLoader.Task task = ImageLoader.createTask((ImageView)view);
            task.link = link;
            ImageLoader.load(context, task);
        }
    }

    // MARK: -

    public void setShadow(@Nullable final ShadowOption option)
    {
        // Passing null removes any shadow. A non-null option creates the shadow on first use and
        // then applies the option, so repeated calls reuse one ShadowView.
        if (option == null)
        {
            removeShadow();
        }
        else
        {
            if (shadowView == null)
            {
                addShadow();
            }
            
            updateShadow(option);
        }
    }
    
    // MARK: -

    private void removeShadow()
    {
        if (shadowView != null)
        {
            removeView(shadowView);
            shadowView = null;
        }
    }

    // MARK: -

    private void addShadow()
    {
        shadowView = new ShadowView(context);
        // Index 0 places the shadow behind every other child in drawing order.
        addView(shadowView, 0);
    }

    // MARK: -

    private void updateShadow(@NonNull final ShadowOption option)
    {
        if (shadowView == null) return;
        shadowView.changeOption(option);
    }
    
    // MARK: -

    @NonNull
    public Inset getShadowInset()
    {
        // Callers get a new default Inset when there is no shadow.
        if (shadowView != null) return shadowView.getInset();
        return new Inset();
    }

    // MARK: -

    @NonNull
    public Inset getMarginInset()
    {
        // Margins are only read when the parent is a FrameLayout, because the params are cast to
        // FrameLayout.LayoutParams below.
        if (getParent() == null || !(getParent() instanceof FrameLayout))
        {
            return new Inset();
        }

        final LayoutParams parameters = (LayoutParams)getLayoutParams();
        return new Inset(parameters.leftMargin, parameters.topMargin, parameters.rightMargin, parameters.bottomMargin);
    }

    // MARK: -

    @NonNull
    public Rect getFrameOnScreen()
    {
        final int[] l = { 0, 0 };
        // Example: a 300x200 view whose top-left is at screen point (100, 50) yields Rect(100, 50,
        // 400, 250).
        getLocationOnScreen(l);
                    
        return new Rect(l[0], l[1], l[0] + getWidth(), l[1] + getHeight());
    }

    // MARK: -

    public void setActive(final boolean isActive)
    {
        for (NetImageView imageView : imageViewList)
        {
            imageView.setActive(isActive);
        }
    }

    // MARK: -

    protected void updateStyle()
    {
        
    }
}
