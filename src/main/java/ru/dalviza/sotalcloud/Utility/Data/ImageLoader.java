/*
 * Loads images into ImageViews through Picasso. A Task names the target view plus either a direct
 * link or a Resource with a crop size. load first cancels any request pending for that view and
 * then starts the new one, running the task's completion handler on success, on failure, and when
 * there is no link. A missing or empty link clears the view. The class also holds a center-crop
 * bitmap scaler and a drawable that clips a bitmap to rounded corners.
 */
package ru.dalviza.sotalcloud.Utility.Data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import ru.dalviza.sotalcloud.api.Resource;

public class ImageLoader {
    /**
     * Describes one image request; public fields are set by the caller after createTask.
     */
    public static class Task {
        @Nullable public String link;
        @Nullable public Resource resource;
        @Nullable public Size size;
        public int cornerRadius = 0;
        @Nullable public Runnable completeHandler;

        @NonNull final ImageView imageView;

        Task(@NonNull ImageView imageView) {
            this.imageView = imageView;
        }

        /**
         * A resource takes precedence over the plain link. size must be set whenever resource is,
         * because its width and height select the cropped URL.
         */
        @Nullable
        public String getLink() {
            if (resource != null)
                return resource.cropped(size.width, size.height).getUrl();
            else
                return link;
        }

        /**
         * Two tasks match when they target the same ImageView instance and have equal sizes and
         * equal resolved links; cornerRadius and completeHandler are not compared.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof Task) {
                Task other = (Task)o;
                if (imageView != other.imageView)
                    return false;

                if (size == null) {
                    if (other.size != null)
                        return false;
                } else if (!size.equals(other.size))
                    return false;

                if (getLink() == null)
                    return other.getLink() == null;
                else
                    return getLink().equals(other.getLink());
            }
            return false;
        }
    }

    public static Task createTask(@NonNull ImageView imageView) {
        return new Task(imageView);
    }

    /**
     * Cancelling first stops an earlier, slower request for the same view from overwriting the new
     * image.
     */
    public static void load(Context context, @NonNull Task task) {
        stopLoad(context, task.imageView);

        instance.loadImage(context, task);
    }

    public static void stopLoad(Context context, @NonNull ImageView imageView) {
        Picasso.with(context).cancelRequest(imageView);
    }

    private static ImageLoader instance = new ImageLoader();
    private ImageLoader() { }

    /**
     * The handler always runs, even when nothing is loaded, so callers waiting on it are not left
     * hanging.
     */
    private void loadImage(Context context, @NonNull Task task) {
        String link = task.getLink();
        if (link == null || link.isEmpty()) {
            task.imageView.setImageBitmap(null);
            if (task.completeHandler != null)
                task.completeHandler.run();

            return;
        }

        Picasso.with(context).load(link).into(task.imageView, new Callback() {
            @Override
            public void onSuccess() {
                if (task.completeHandler != null)
                    task.completeHandler.run();
            }

            @Override
            public void onError() {
                if (task.completeHandler != null)
                    task.completeHandler.run();

                // On failure the handler runs before the view is cleared.
                task.imageView.setImageBitmap(null);
            }
        });
    }

    /**
     * A positive radius swaps in the rounded drawable; zero or a negative radius shows the bitmap
     * as is.
     */
    private void displayImage(@NonNull ImageView imageView, @NonNull Bitmap bitmap, int cornerRadius) {
        if (cornerRadius > 0)
            imageView.setImageDrawable(new RoundedDrawable(bitmap, cornerRadius));
        else
            imageView.setImageBitmap(bitmap);

    }

    /**
     * Center-crop scaling: the bitmap is scaled, keeping its aspect ratio, until it covers
     * maxSize, and the middle is then cut out.
     */
    @NonNull
    private Bitmap scaleBitmap(@Nullable Size maxSize, @NonNull Bitmap bitmap) {
        if (maxSize == null)
            return bitmap;

        if (maxSize.width == bitmap.getWidth() && maxSize.height == bitmap.getHeight())
            return bitmap;

        // Integer math; for a 200x100 bitmap and a 50x50 target, newWidth = max(200*50/100, 50) =
        // 100 and newHeight = max(100*50/200, 50) = 50.
        int newWidth = Math.max(bitmap.getWidth() * maxSize.height / bitmap.getHeight(), maxSize.width);
        int newHeight = Math.max(bitmap.getHeight() * maxSize.width / bitmap.getWidth(), maxSize.height);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
        // Offsets center the cut: for the 100x50 scaled bitmap above, x = (100-50)/2 = 25 and y =
        // 0, giving the 50x50 middle.
        return Bitmap.createBitmap(scaledBitmap, (newWidth - maxSize.width) / 2, (newHeight - maxSize.height) / 2, maxSize.width, maxSize.height);
    }

    /**
     * Paints the bitmap through a shader inside a rounded rectangle filling the drawable's bounds.
     */
    private class RoundedDrawable extends Drawable {

        protected final float cornerRadius;

        protected final RectF mRect = new RectF();

        protected final BitmapShader bitmapShader;

        protected final Paint paint;

        public RoundedDrawable(Bitmap bitmap, int cornerRadius) {
            this.cornerRadius = cornerRadius;

            // The shader has no local matrix, so bitmap pixels map one to one from the canvas
            // origin, and CLAMP repeats edge pixels beyond the bitmap.
            bitmapShader = new BitmapShader (bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(bitmapShader);
            paint.setFilterBitmap(true);
            paint.setDither(true);
        }

        /**
         * Keeps the drawing rectangle in step with the bounds the view assigns.
         */
        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            mRect.set(bounds);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            canvas.drawRoundRect(mRect, cornerRadius, cornerRadius, paint);
        }
        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }

        /**
         * Reported as translucent because the areas outside the rounded corners are left
         * transparent.
         */
        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
