/*
 * Hosts a ChannelPlayerFragment full-screen, handing it the launching intent's extras as
 * arguments; create builds that intent with the asset under "channel".
 */
package ru.dalviza.sotalcloud.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import ru.dalviza.sotalcloud.api.Asset

class ChannelPlayerActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On recreation the fragment manager restores the existing fragment, so replacing only on
        // first creation avoids a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(android.R.id.content, ChannelPlayerFragment().apply {
                        arguments = intent.extras
                    }).commit()
        }
    }

    companion object {
        fun create(context: Context, channel: Asset) = Intent(context, ChannelPlayerActivity::class.java).apply {
            putExtra("channel", channel)
        }
    }
}
