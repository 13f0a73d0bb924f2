/*
 * A FrameLayout that draws a drop shadow behind its children as a bitmap background. The shadow
 * radius and offsets set the padding, so children sit inside the area left for the shadow. The
 * same values place a filled rounded rectangle whose paint casts the shadow. Each setter refreshes
 * the padding, paint, rectangle or bitmap it affects. The bitmap exists only after onSizeChanged
 * has given the view a non-zero size.
 */
package ru.dalviza.sotalcloud.Utility.Shadow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

public class ShadowLayout extends FrameLayout {


    private int width;
    private int height;
    private Paint paint = new Paint ( Paint.ANTI_ALIAS_FLAG );
    private int shadowRadius = 0;
    private int cornerRadius = 0;
    private int dx = 0;
    private int dy = 0;
    private int color = Color.BLACK;
    private RectF rect;

    public ShadowLayout(Context context) {
        super ( context );
        initView ( context, null );
    }

    public ShadowLayout(Context context, AttributeSet attrs) {
        super ( context, attrs );
        initView ( context, attrs );
    }

    public ShadowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super ( context, attrs, defStyleAttr );
        initView ( context, attrs );
    }

    private void initView(Context context, AttributeSet attrs) {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setFilterTouchesWhenObscured ( true );
        updateLayout();
        updatePaint ();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        updateLayout();
        updateRect();
        updateShadowImage();
    }

    public void setShadowRadius(int shadowRadius) {
        this.shadowRadius = shadowRadius;
        updateLayout ();
        updatePaint ();
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
        updateShadowImage ();
    }

    public void setDx(int dx) {
        this.dx = dx;
        updateLayout ();
        updatePaint ();
    }

    public void setDy(int dy) {
        this.dy = dy;
        updateLayout ();
        updatePaint ();
    }

    public void setColor(int color) {
        this.color = color;
        updatePaint ();
    }

    private void updateRect(){
        // The rectangle is inset by the shadow radius and shifted against the offset, so the cast
        // shadow lands centred. With width 100, radius 10 and dx 4 it spans 6 to 86, and its
        // shadow spans 10 to 90 before blur.
        rect = new RectF( shadowRadius - dx, shadowRadius - dy, width - shadowRadius - dx, height - shadowRadius - dy );
    }

    private void updateLayout (){
        // The padding matches the rectangle: in the same example, left padding 6 and right padding
        // 14 keep the child over the rectangle from 6 to 86.
        setPadding (shadowRadius - dx, shadowRadius - dy, shadowRadius + dx, shadowRadius + dy);
    }

    private void updatePaint (){
        paint.setColor ( color );
        paint.setStyle ( Paint.Style.FILL );
        // The blur is three quarters of the radius in integer maths, so radius 10 blurs by 7. The
        // fill uses the shadow colour too, so the rectangle itself shows in that colour.
        paint.setShadowLayer ( shadowRadius * 3 / 4, dx, dy, color );
        updateRect ();
        updateShadowImage ();
    }

    private void updateShadowImage(){
        Bitmap bitmap = createShadowBitmap ();
        // The bitmap is null until the view has a size, and that clears the background.
        if (bitmap == null){
            setBackground ( null );
        }
        else {
            setBackground ( new BitmapDrawable ( bitmap ) );
        }
    }

    @Nullable
    private Bitmap createShadowBitmap (){
        if (width > 0 && height > 0){
            // Full-colour bitmap, so the shadow keeps its colour.
            Bitmap shadowImage = Bitmap.createBitmap ( width, height, Bitmap.Config.ARGB_8888 );
            Canvas canvas = new Canvas ( shadowImage );
            canvas.drawRoundRect ( rect, cornerRadius, cornerRadius, paint );
            return shadowImage;
        }
        return null;
    }
}
