/*
 * Static helpers that read and change a view's size, margins and weight through its layout params,
 * plus a point-in-view test. When a view has no layout params yet, createLayoutParams builds
 * WRAP_CONTENT params matching a FrameLayout or LinearLayout parent and attaches them to the view.
 * Only those two param types are handled for margins, and only LinearLayout params for weight. Any
 * other kind of params is left untouched.
 */
package ru.dalviza.sotalcloud.Utility.Style;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.dalviza.sotalcloud.Utility.Data.Size;

@SuppressWarnings({"UnnecessaryLocalVariable", "WeakerAccess", "unused"})
public class ViewService
{
    public static void changeViewSize(View view, @NonNull Size size)
    {
        changeViewSize(view, size.width, size.height);
    }

    // A null width or height keeps the current value, so callers can change one dimension alone.
    // If the parent is neither a FrameLayout nor a LinearLayout and the view has no params,
    // nothing changes.
    public static void changeViewSize(View view, @Nullable Integer width, @Nullable Integer height)
    {
        if(view == null)
        {
            return;
        }
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if(layoutParams == null)
        {
            layoutParams = createLayoutParams(view);
        }
        if(layoutParams == null)
        {
            return;
        }
        layoutParams.width = (width == null) ? layoutParams.width : width;
        layoutParams.height = (height == null) ? layoutParams.height : height;
        view.setLayoutParams(layoutParams);
    }

    // Returns an all-zero Rect when the params are missing or are not Linear or Frame params, so
    // such views always report no margins.
    public static Rect getViewMargins(View view)
    {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if(layoutParams instanceof LinearLayout.LayoutParams)
        {
            LinearLayout.LayoutParams margins = (LinearLayout.LayoutParams) layoutParams;
            return new Rect(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin);
        }
        if(layoutParams instanceof FrameLayout.LayoutParams)
        {
            FrameLayout.LayoutParams margins = (FrameLayout.LayoutParams) layoutParams;
            return new Rect(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin);
        }
        return new Rect();
    }

    public static void changeViewMargins(View view, @NonNull Rect margins)
    {
        if(view == null)
        {   // нет вьюшки - нет проблем
            return;
        }
        // Skipping equal margins avoids a needless requestLayout pass.
        if(margins.equals(getViewMargins(view)))
        {   // значения не отличаются - нет проблем
            return;
        }
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if(layoutParams == null)
        {
            layoutParams = createLayoutParams(view);
        }
        // With any other params type the margins are not applied, but requestLayout still runs.
        if(layoutParams instanceof LinearLayout.LayoutParams)
        {
            ((LinearLayout.LayoutParams) layoutParams).setMargins(margins.left, margins.top, margins.right, margins.bottom);
        }
        else if(layoutParams instanceof FrameLayout.LayoutParams)
        {
            ((FrameLayout.LayoutParams) layoutParams).setMargins(margins.left, margins.top, margins.right, margins.bottom);
        }
        view.requestLayout();
    }

    // Weight only has an effect inside a LinearLayout, so other params types are ignored.
    public static void changeViewWeight(View view, int weight)
    {
        if(view == null)
        {
            return;
        }
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if(layoutParams == null)
        {
            layoutParams = createLayoutParams(view);
        }
        if(layoutParams instanceof LinearLayout.LayoutParams)
        {
            ((LinearLayout.LayoutParams) layoutParams).weight = weight;
        }
        view.requestLayout();
    }

    // The new params start as WRAP_CONTENT in both directions and are set on the view before
    // returning, so callers may mutate them in place. Returns null for other parent types.
    private static ViewGroup.LayoutParams createLayoutParams(View view)
    {
        @SuppressWarnings("UnnecessaryLocalVariable") ViewGroup.LayoutParams layoutParams = null;
        ViewParent viewParent = view.getParent();
        if(viewParent instanceof FrameLayout)
        {
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        }
        else if(viewParent instanceof LinearLayout)
        {
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        if(layoutParams != null)
        {
            view.setLayoutParams(layoutParams);
        }
        return layoutParams;
    }

    // Falls back in three steps: the laid-out size, then explicit sizes from the layout params,
    // then an unspecified measure(0, 0). MATCH_PARENT and WRAP_CONTENT are negative, so "<= 0"
    // rejects them. Example: an unlaid view with params 200 by WRAP_CONTENT gives width 200 and
    // its measured height.
    @SuppressWarnings("unused")
    @NonNull
    public static Size getViewSize(View view)
    {
        Size viewSize = new Size();
        viewSize.width = view.getWidth();
        viewSize.height = view.getHeight();
        if (viewSize.width != 0 && viewSize.height != 0)
        {
            return viewSize;
        }

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams == null)
        {
            layoutParams = createLayoutParams(view);
        }
        if (layoutParams != null)
        {
            viewSize.width = layoutParams.width;
            viewSize.height = layoutParams.height;
        }
        if (viewSize.width <= 0 || viewSize.height <= 0)
        {
            view.measure(0, 0);
            if (viewSize.width <= 0)
            {
                viewSize.width = view.getMeasuredWidth();
            }
            if (viewSize.height <= 0)
            {
                viewSize.height = view.getMeasuredHeight();
            }
        }
        return viewSize;
    }

    /**
     * Проверка на попадание точки (x, y) в вид
     *
     * @param view вид
     * @param x позиция x точки
     * @param y позиция y точки
     * @return признак попадания или нет
     */
    public static boolean checkViewContainsPosition(View view, float x, float y)
    {
        // Slots 0 and 1 receive the screen position, and slots 2 and 3 are reused for the right
        // and bottom edges.
        int[] location = new int[] {0,0, 0, 0};
        view.getLocationOnScreen(location);
        // checking to see if we are within view
        location[2] = location[0] + view.getWidth();
        location[3] = location[1] + view.getHeight();
        // Bounds are inclusive and in screen coordinates, so x and y must be screen coordinates
        // too. Example: a 100x50 view at (10, 20) accepts x from 10 to 110 and y from 20 to 70.
        return x >= location[0] && x <= location[2] && y >= location[1] && y <= location[3];
    }
}
