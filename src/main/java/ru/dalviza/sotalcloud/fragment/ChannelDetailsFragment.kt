/*
 * Shows a channel details screen whose collapsing app bar fades a transparent toolbar in as it
 * scrolls, and whose cover image loads a channel asset and opens the player. Below it, ten
 * GuideFragment pages in a ViewPager linked to a TabLayout list numbered text rows, built and
 * bound by GuideElementPresenter. The toolbar background and title start fully transparent to
 * match the expanded bar before the first offset callback.
 */
package ru.dalviza.sotalcloud.fragment

import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.dalviza.sotalcloud.R
import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.api.Asset
import ru.dalviza.sotalcloud.widget.Adapter
import ru.dalviza.sotalcloud.widget.Presenter
import ru.dalviza.sotalcloud.widget.ViewHolder

class ChannelDetailsFragment : Fragment() {
    private val app: SotalcloudApplication = SotalcloudApplication.instance

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_channel_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        val title = toolbar.findViewById<TextView>(R.id.title)
        val ctx = toolbar.context

        // A progress of 1 draws the drawer toggle in its back-arrow shape, used as the up button
        // that pops the navigation back stack.
        val arrow = DrawerArrowDrawable(ctx).apply {
            progress = 1f
        }

        // The drawable is mutated first so changing its alpha affects only this toolbar, not other
        // drawables loaded from the same resource.
        toolbar.background.mutate().alpha = 0

        toolbar.navigationIcon = arrow
        toolbar.setNavigationOnClickListener {
            findNavController().popBackStack()
        }

        title.text = "BBC 1"
        title.setTextColor(title.textColors.withAlpha(0))

        val barLayout = view.findViewById<AppBarLayout>(R.id.app_bar_layout)

        view.findViewById<ImageView>(R.id.cover).setOnClickListener {
            GlobalScope.launch(Dispatchers.Main) {
                val channel = try {
                    withContext(Dispatchers.IO) {
                        // Runs the request off the main thread; any exception is logged and the
                        // tap does nothing more.
                        app.api.getAsset(326221, Asset.Expansion(wildcard = true))
                    }
                } catch (e: Exception) {
                    Log.e("ChannelDetailsFragment", "channel not loaded", e)
                    return@launch
                }

                // A screen left while the asset loads has no navigation to follow.
                if (!isAdded) return@launch
                // Passes the loaded asset under the "channel" key, the same key
                // ChannelPlayerActivity.create puts in its intent extras.
                findNavController().navigate(R.id.channel_player, Bundle().apply {
                    putSerializable("channel", channel)
                })
            }
        }

        val guide = view.findViewById<ViewPager>(R.id.guide)
        guide.adapter = object : FragmentStatePagerAdapter(childFragmentManager) {
            override fun getItem(position: Int): Fragment {
                // Page position p gets (p + 1) * 10 as its count, so page 0 gets 10 and page 9
                // gets 100.
                return GuideFragment((position + 1) * 10)
            }

            override fun getPageTitle(position: Int): CharSequence? {
                return "Page $position"
            }

            override fun getCount() = 10
        }
        // Converts 8dp to pixels for the screen density, used as the gap between pages.
        guide.pageMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, view.context.resources.displayMetrics).toInt()

        view.findViewById<TabLayout>(R.id.guide_tabs).setupWithViewPager(guide)

        // Fade in the toolbar background and title as the app bar collapses
        barLayout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
                // verticalOffset is zero when fully expanded and grows negative as the bar
                // collapses, so it is negated to get the scrolled distance.
                val newAbsVerticalOffset = verticalOffset * -1
                val newAlpha = when {
                    newAbsVerticalOffset <= 0 -> 0
                    // Linear fade over the first 300 pixels with integer division, e.g. 150
                    // scrolled gives 150 * 255 / 300 = 127.
                    newAbsVerticalOffset < 300 -> newAbsVerticalOffset * 255 / 300
                    else -> 255
                }

                toolbar.background.alpha = newAlpha
                title.setTextColor(title.textColors.withAlpha(newAlpha))
            }
        })
    }

    /**
     * The public no-argument constructor lets the fragment manager recreate the page.
     */
    class GuideFragment() : Fragment() {
        // Kept in the arguments, so a page that the fragment manager recreates shows the same items.
        private val n get() = requireArguments().getInt("n")

        constructor(n: Int) : this() {
            arguments = Bundle().apply { putInt("n", n) }
        }

        lateinit var guide: Adapter
        lateinit var guideView: RecyclerView

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val layout = inflater.inflate(R.layout.fragment_channel_details_guide, container, false)

            // A new adapter per view creation, so a recreated view starts empty before
            // onViewCreated refills it.
            guide = Adapter(GuideElementPresenter())
            guideView = layout.findViewById(R.id.guide_item)
            guideView.layoutManager = LinearLayoutManager(inflater.context, RecyclerView.VERTICAL, false)
            guideView.adapter = guide
            guideView.setHasFixedSize(true)

            return layout
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            // The range is inclusive, so n = 10 adds "item 0" through "item 10", eleven rows.
            for (i in 0..n) {
                guide.add("item $i")
            }
        }
    }

    class GuideElementPresenter : Presenter {
        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.fragment_channel_details_guide_item, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, item: Any) {
            // The cast throws if the row layout's root is not a TextView; afterwards the smart
            // cast allows setting text.
            holder.view as TextView
            holder.view.text = item as String
        }
    }
}
