/*
 * Inflates one layout resource into itself and reports exactly the size its inflated root
 * measures, instead of BaseView's largest-child and shadow sizing.
 */
package ru.dalviza.sotalcloud.Menu.Base;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

public class BaseLayoutView extends BaseView
{
    @NonNull
    private final View layoutView;

    // MARK: -

    public BaseLayoutView(@NonNull final Context context, final int layoutId)
    {
        super(context);
        // The view has no children at construction, so child 0 returned by createViewFromLayout is
        // the newly inflated layout root.
        this.layoutView = createViewFromLayout(layoutId, this);
    }

    // MARK: -

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        layoutView.measure(widthMeasureSpec, heightMeasureSpec);

        setMeasuredDimension(layoutView.getMeasuredWidth(), layoutView.getMeasuredHeight());
    }
}
