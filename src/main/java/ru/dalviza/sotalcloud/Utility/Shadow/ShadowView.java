/*
 * Draws a resizable drop shadow from eight image pieces placed around the view's edges, like a
 * nine-patch with no centre. changeOption turns a ShadowOption into insets and fetches or renders
 * one small square shadow bitmap for it. It cuts that bitmap along the insets into four corners
 * and four edges and gives each piece to one of eight child ImageViews. onLayout lays out the same
 * eight frames at the view's own size, so corners keep their pixel size and the edge pieces
 * stretch.
 */
package ru.dalviza.sotalcloud.Utility.Shadow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.dalviza.sotalcloud.Utility.Data.Inset;

public class ShadowView extends ViewGroup {

    /**
     * The map is static, so every ShadowView shares the rendered bitmaps.
     */
    private final static Map<ShadowOption, Bitmap> shadowList = new HashMap<>();
    private final Inset inset = new Inset();
    private final List<ImageView> imageViewList = new ArrayList<>();

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children were added in init in the same clockwise order as the frames, so piece i goes
        // to child i.
        Rect[] rectList = shadowPartFrameList(r - l, b - t);
        for(int i=0;i < 8;i++){
            Rect frame = rectList[i];
            imageViewList.get(i).layout(frame.left, frame.top, frame.right, frame.bottom);
        }
    }

    public ShadowView(Context context) {
        this(context, null);
    }

    public ShadowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShadowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFilterTouchesWhenObscured(true);
        init();
    }

    private void init(){
        for(int i=0;i < 8;i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            this.addView(imageView);
            imageViewList.add(imageView);
        }
    }

    public void changeOption(@NonNull ShadowOption option) {

        // Radius 8 with dx 0 and dy 4 gives insets of left 8, top 4, right 8 and bottom 12.
        inset.left = Math.round(option.shadowRadius - option.dx);
        inset.top = Math.round(option.shadowRadius - option.dy);
        inset.right = Math.round(option.shadowRadius + option.dx);
        inset.bottom = Math.round(option.shadowRadius + option.dy);

        List<Bitmap> imageList = getShadowBitmaps(option);
        for(int i=0;i < 8;i++){
            // A piece with zero width or height is null, which leaves that ImageView empty.
            imageViewList.get(i).setImageBitmap( imageList.get(i) );
        }
    }

    private List<Bitmap> getShadowBitmaps(ShadowOption shadowOption){
        return divideShadowBitmapSource(getShadowBitmap(shadowOption));
    }

    private Bitmap getShadowBitmap(ShadowOption shadowOption){
        Bitmap bitmap = null;
        // Keys are scanned with equals, so a new option equal to a stored one reuses its bitmap.
        for(ShadowOption option: shadowList.keySet()){
            if(option.equals(shadowOption)){
                bitmap = shadowList.get(option);
                break;
            }
        }

        if(bitmap == null){
            bitmap = generateShadowBitmap(shadowOption);
            // The caller's option object itself becomes the key, so later changes to its public
            // fields change what this entry matches.
            shadowList.put(shadowOption, bitmap);
        }
        return bitmap;
    }

    private Bitmap generateShadowBitmap(ShadowOption shadowOption){
        Paint mShadowPaint = new Paint();
        mShadowPaint.setAntiAlias(true);
        mShadowPaint.setShadowLayer(shadowOption.shadowRadius, shadowOption.dx, shadowOption.dy, shadowOption.color);
        setLayerType(LAYER_TYPE_SOFTWARE, mShadowPaint);
        RectF rect;
        // The bitmap is a square with a side of four radii plus one; radius 8 gives 33, leaving
        // room for the rectangle and the blur.
        int width = Math.round(shadowOption.shadowRadius * 4 + 1);
        Bitmap bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // In the example the rectangle spans 8 to 24 across and 4 to 20 down. That lies inside the
        // centre region, 8 to 25 by 4 to 21, which no piece uses, so only the blurred shadow
        // around it reaches the pieces.
        rect = new RectF(shadowSourceFrame());
        canvas.drawRoundRect(rect, shadowOption.cornerRadius, shadowOption.cornerRadius, mShadowPaint);
        setLayerType(LAYER_TYPE_NONE, null);
        return bitmap;
    }

    private List<Bitmap> divideShadowBitmapSource(Bitmap bitmap) {
        List<Bitmap> bitmapList = new ArrayList<>(8);
        Rect[] sourceFrameList = shadowPartFrameList(bitmap.getWidth(), bitmap.getHeight());
        // Frames are computed from the bitmap's own size with the same insets: width 33 gives a
        // top-left corner of 8 by 4 and a top edge from 8 to 25.
        for (Rect sourceFrame : sourceFrameList) {
            if(sourceFrame.width() > 0 && sourceFrame.height() > 0){
                Bitmap partBitmap = Bitmap.createBitmap(bitmap, sourceFrame.left, sourceFrame.top, sourceFrame.width(), sourceFrame.height());
                bitmapList.add(partBitmap);
            }
            else {
                bitmapList.add(null);
            }
        }
        return bitmapList;
    }

    @NonNull
    public Inset getInset() {
        // Returns a copy, so callers cannot change the insets used for layout.
        return new Inset(inset.left, inset.top, inset.right, inset.bottom);
    }

    // Frames of the eight shadow parts, clockwise from the top-left corner
    @NonNull
    private Rect[] shadowPartFrameList(int width, int height){
        Rect[] imageRectList = new Rect[8];
        int index = 0;
        imageRectList[index] = new Rect(0, 0, inset.left, inset.top);

        index+=1;
        imageRectList[index] = new Rect(inset.left, 0, width - inset.right, inset.top);

        index+=1;
        imageRectList[index] = new Rect(width - inset.right, 0, width, inset.top);

        index+=1;
        imageRectList[index] = new Rect(width - inset.right, inset.top, width, height - inset.bottom);

        index+=1;
        imageRectList[index] = new Rect(width - inset.right, height - inset.bottom, width, height);

        index+=1;
        imageRectList[index] = new Rect(inset.left, height - inset.bottom, width - inset.right, height);

        index+=1;
        imageRectList[index] = new Rect(0, height - inset.bottom, inset.left, height);

        index+=1;
        imageRectList[index] = new Rect(0, inset.top, inset.left, height - inset.bottom);
        return imageRectList;
    }

    @NonNull
    private Rect shadowSourceFrame(){
        Rect sourceFrame = new Rect();
        sourceFrame.left = 0 + inset.left;
        sourceFrame.top = 0 + inset.top;
        // The rectangle is as wide as the left plus right inset and as tall as the top plus bottom
        // inset, starting at the top-left inset.
        sourceFrame.right = sourceFrame.left + inset.left + inset.right;
        sourceFrame.bottom = sourceFrame.top + inset.top + inset.bottom;
        return sourceFrame;
    }
}
