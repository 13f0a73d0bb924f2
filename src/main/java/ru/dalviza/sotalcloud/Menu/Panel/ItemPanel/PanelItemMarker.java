/*
 * Marker drawn beside a panel item: a line view stroked down its left edge and along its top, with
 * a text label at the top right. layout(x, y, maxWidth) first measures the label, then offsets and
 * sizes the marker from the style's record and program settings. onLayout places the line view
 * from the label's vertical middle downward and puts the label flush right. updateStyle pushes the
 * colour, thickness and label styling to both children.
 */
package ru.dalviza.sotalcloud.Menu.Panel.ItemPanel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import ru.dalviza.sotalcloud.Menu.Base.BaseView;
import ru.dalviza.sotalcloud.Utility.Style.ViewService;

public class PanelItemMarker extends BaseView {
    //region Views
    private final MarkerView markerView;
    private final TextView markerLabel;
    //endregion

    //region Init
    public PanelItemMarker(Context context) {
        super(context);

        markerView = new MarkerView(context);
        addView(markerView);

        markerLabel = new TextView(context);
        addView(markerLabel);
        Integer wrapContent = ViewGroup.LayoutParams.WRAP_CONTENT;
        ViewService.changeViewSize(markerLabel, wrapContent, wrapContent);
    }
    //endregion

    //region Layout
    public void layout(int x, int y, int maxWidth) {
        // The label is measured unconstrained, so its natural size drives both the marker's width
        // and its upward shift.
        final int exactly0Width = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        markerLabel.measure(exactly0Width, exactly0Width);

        x = x - style.getRecord().markerLeftMargin();
        // This is passed to layout as the right edge, so it includes x. The line view takes
        // markerWidth, and the label plus its left margin fill the rest to the right.
        final int width =
                style.getRecord().markerWidth() +
                x +
                markerLabel.getMeasuredWidth() +
                style.getRecord().markerLabelLeftMargin();
        // Also a bottom coordinate, computed before y is shifted up, so the upward shift adds to
        // the view's height. Example: image height 100, y 20, bottom padding 5, top padding 4,
        // label height 16 gives bottom 125 and top 8, so the height is 117.
        final int height =
                style.getProgram().imageSize().height +
                y +
                style.getRecord().markerBottomPadding();
        y = y - (style.getRecord().markerTopPadding() + markerLabel.getMeasuredHeight() / 2);

        layout(x, y, width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        final int width = r - l;

        // The line view starts at the label's vertical middle, so its top stroke lines up with the
        // centre of the text.
        markerView.layout(0, markerLabel.getMeasuredHeight() / 2, style.getRecord().markerWidth(), b - t);
        markerLabel.layout(width - markerLabel.getMeasuredWidth(), 0, width, markerLabel.getMeasuredHeight());
    }
    //endregion

    //region Public
    public void setMarkerValue(String value) {
        markerLabel.setText(value);
    }
    //endregion

    //region Override
    @Override
    protected void updateStyle() {
        super.updateStyle();

        style.getRecord().updateMarkerLabel(context, markerLabel);
        markerView.setColor(style.getRecord().markerColor());
        markerView.setThickness(style.getRecord().markerThickness());
        markerView.invalidate();
    }
    //endregion

    //region Marker view
    private class MarkerView extends View {
        public MarkerView(Context context) {
            super(context);
            setFilterTouchesWhenObscured(true);
        }

        //region Drawing
        private final Paint paint = new Paint();

        public void setColor(@ColorInt int color) {
            paint.setColor(color);
        }

        public void setThickness(int thickness) {
            paint.setStrokeWidth(thickness);
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            // A stroke is centred on its path, so along x=0 and y=0 half of the thickness falls
            // outside the view's bounds.
            canvas.drawLine(0, 0, 0, getHeight(), paint);
            canvas.drawLine(0, 0, getWidth(), 0, paint);
        }
        //endregion
    }
    //endregion
}
