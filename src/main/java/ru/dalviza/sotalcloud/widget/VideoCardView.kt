/*
 * A video card that inflates card_video into itself and exposes setters for its title, subtitle
 * and cover image. Covers come either from a remote URL loaded through Glide or from a drawable
 * looked up by name. Every failure while loading a cover is logged rather than thrown. Click
 * listeners go to the inner card rather than to this frame.
 */
package ru.dalviza.sotalcloud.widget

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import ru.dalviza.sotalcloud.R

class VideoCardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs, defStyle) {
    private val cardView: CardView
    private val coverView: ImageView
    private val titleView: TextView
    private val subtitleView: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.card_video, this)
        cardView = findViewById(R.id.card)
        coverView = findViewById(R.id.cover)
        titleView = findViewById(R.id.title)
        subtitleView = findViewById(R.id.subtitle)
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun setSubtitle(subtitle: String) {
        subtitleView.text = subtitle
    }

    // http(s) URLs are loaded remotely with a crop to the cover size; "r://name" refers to a drawable resource
    fun setCover(url: String) {
        try {

            val uri = Uri.parse(url)

            // Any other scheme, or a string with no scheme at all, matches no branch and leaves
            // the current cover unchanged.
            when (uri.scheme) {
                "http", "https" -> {
                    // The crop size comes from the cover's layout params in pixels, so a width of
                    // 160 and a height of 90 append img.crop=160x90. DiskCacheStrategy.ALL caches
                    // both the fetched and the transformed images.
                    Glide.with(context)
                        .load(uri.buildUpon().appendQueryParameter("img.crop", "" + coverView.layoutParams.width + "x" + coverView.layoutParams.height).build().toString())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(coverView)
                }
                "r" -> {
                    // The host part of the URI is the drawable name, resolved at runtime in this
                    // app's package. getIdentifier returns 0 when no such drawable exists.
                    val resId = context.resources.getIdentifier(
                        uri.host,
                        "drawable",
                        context.packageName
                    )
                    // Throwing here sends a missing drawable to the catch below, which logs it and
                    // leaves the previous image in place.
                    if (resId == 0) {
                        throw IllegalArgumentException("resource named " + uri.host + " not found")
                    }
                    coverView.setImageResource(resId)
                }
            }
        } catch (e: Exception) {
            Log.e("VideoCard", "error loading image: " + e.localizedMessage)
        }
    }

    /**
     * Clicks register on the inner card itself, and this frame keeps no listener of its own.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        cardView.setOnClickListener(l)
    }
}
