package ru.dalviza.sotalcloud.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import ru.dalviza.sotalcloud.Menu.Module.Player.CastLabsPlayer
import ru.dalviza.sotalcloud.Menu.Module.Settings.CheckPinAlert
import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.api.Asset

/**
 * Plays the Asset passed as the "channel" argument, as CastLabsChannelPlayerModule does on the
 * module screens: a blocked channel asks for the PIN first, then its stream URL is fetched and
 * played.
 */
class ChannelPlayerFragment : Fragment() {
    private val app: SotalcloudApplication = SotalcloudApplication.instance
    private lateinit var player: CastLabsPlayer
    private var job: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The player needs the Activity as its context (it sets the window's flags on resume).
        player = CastLabsPlayer(requireActivity())
        return player
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val channel = requireArguments().getSerializable("channel") as Asset

        job = GlobalScope.launch(Dispatchers.Main) {
            try {
                // A wrong PIN asks again; closing the dialog leaves the screen.
                if (channel.blocked) {
                    while (true) {
                        val code = suspendCancellableCoroutine<String?> { continuation ->
                            CheckPinAlert(requireActivity()).showPinRequestAlert(object : CheckPinAlert.Action {
                                override fun alertAction(pin: String?) {
                                    continuation.resume(pin)
                                }
                            })
                        }
                        if (code == null) {
                            activity?.onBackPressed()
                            return@launch
                        }
                        if (withContext(Dispatchers.IO) { app.api.checkParentalControlPin(code) }) break
                    }
                }
                // A channel without a stream plays nothing.
                val res = channel.getStream() ?: return@launch
                val playbackURL = withContext(Dispatchers.IO) {
                    app.api.getAssetResourceURL(channel, res)
                }
                player.play(playbackURL, channel.name)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                player.showErrorText(error.localizedMessage)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        player.onModuleResume()
    }

    override fun onPause() {
        player.onModulePause()
        super.onPause()
    }

    override fun onDestroyView() {
        // This releases the player, so it is done once, when the view goes.
        job?.cancel()
        player.onModuleStop()
        super.onDestroyView()
    }
}
