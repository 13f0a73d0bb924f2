/*
 * Extends AppBarLayout's scrolling-view behavior so it always reports that the app bar header
 * overlaps its scrolling child.
 */
package ru.dalviza.sotalcloud.fragment

import android.content.Context
import android.util.AttributeSet

import com.google.android.material.appbar.AppBarLayout

class ChildOverlappingScrollingViewBehavior(context: Context, attrs: AttributeSet?)
    : AppBarLayout.ScrollingViewBehavior(context, attrs) {
    override fun shouldHeaderOverlapScrollingChild(): Boolean {
        return true
    }
}
