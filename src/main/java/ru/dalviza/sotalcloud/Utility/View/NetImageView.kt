/*
 * Wraps an ImageView in a FrameLayout and loads a remote image into it with Glide, but only once
 * both a non-empty URL and a nonzero measured size are known. onMeasure lets the child do the
 * measuring, stores the result in size and starts a load whenever that size changes. setResource
 * and setLink start a load whenever the source changes. Each load asks the Resource for a URL
 * cropped to the current width and height, so the requested image matches the view's pixel size.
 */
package ru.dalviza.sotalcloud.Utility.View

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import ru.dalviza.sotalcloud.Utility.Data.Size
import ru.dalviza.sotalcloud.api.Resource

class NetImageView: FrameLayout {

    /**
     * Child view that does all the measuring and drawing for this frame.
     */
    val imageView: ImageView

    /**
     * Last nonzero measured size, shared by onMeasure and loadImage; it stays 0 by 0 until the
     * first usable measure pass.
     */
    val size = Size()

    private var resource = Resource()


    // ------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------


    constructor(context: Context)
                : this(context, null, 0)


    constructor(context: Context, attrs: AttributeSet?)
                : this(context, attrs, 0)


    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
                : super(context, attrs, defStyleAttr) {
        // Passing attrs and defStyleAttr gives the child the XML attributes declared on this view.
        imageView = ImageView(context, attrs, defStyleAttr)
        addView(imageView)
        // Touches are dropped while another window covers this view.
        filterTouchesWhenObscured = true
    }


    // ------------------------------------------------------------
    // Layout
    // ------------------------------------------------------------


    private val measured: Boolean
        get() = size.width != 0 && size.height != 0


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        imageView.measure(widthMeasureSpec, heightMeasureSpec)
        val width = imageView.measuredWidth
        val height = imageView.measuredHeight
        setMeasuredDimension(width, height)
        // A 0 by 0 pass is skipped, and measuring again at the same size (say 300 by 200) does not
        // reload the image.
        if (width != 0 && height != 0
            && (size.width != width
                    || size.height != height
                    )
            ) {
            size.width = width
            size.height = height
            loadImage()
        }
    }


    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The child fills the whole frame in local coordinates.
        imageView.layout(0, 0, right - left, bottom - top)
    }


    // ------------------------------------------------------------
    // Image loading
    // ------------------------------------------------------------


    fun setImageResource(@DrawableRes resourceId: Int) {
        imageView.setImageResource(resourceId)
    }


    fun setActive(isActive: Boolean) {
    }


    fun setResource(resource: Resource) {
        // The resource is stored before loading, so if the view is not measured yet the load
        // happens later in onMeasure.
        this.resource = resource
        loadImage()
    }


    fun setLink(link: String) {
        setResource(Resource(url = link))
    }


    fun setBlank() {
    }


    private fun loadImage() {
        if (!resource.url.isEmpty() && measured) {
            // With size 300 by 200, this requests cropped(300, 200).
            val link = resource.cropped(size.width, size.height).url
            // Any throwable from the Glide chain leaves the current image in place.
            try {
                Glide
                    .with(context.applicationContext)
                    .load(link)
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView)
            } catch (x: Throwable) {
                // Loading failures are ignored
            }
        }
    }


}
