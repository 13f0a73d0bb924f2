/*
 * Layout view that lays a full-size cover view over its inflated content and shows a selection
 * background on that cover when switched on. The cover is added last, so it draws above the
 * content, and onMeasure sizes it to exactly the measured size of the whole view.
 */
package ru.dalviza.sotalcloud.Menu.Panel.Item;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import ru.dalviza.sotalcloud.Menu.Base.BaseLayoutView;
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService;

public class BaseSelectionView extends BaseLayoutView {
    @NonNull
    private final View selectionCover;

    public BaseSelectionView(@NonNull Context context, int layoutId) {
        super(context, layoutId);

        selectionCover = new View(context);
        selectionCover.setBackgroundColor(0x66FF0000);
        addView(selectionCover);

        // Clears the tint set just above, so a new view starts with no visible cover until
        // changeSelection(true) is called.
        changeSelection(false);
    }

    //region Override

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        selectionCover.measure(View.MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    //endregion

    public void changeSelection(boolean isOn) {
        selectionCover.setBackground(isOn ? RemoteDeviceService.selectionBackground(style) : null);
    }
}
