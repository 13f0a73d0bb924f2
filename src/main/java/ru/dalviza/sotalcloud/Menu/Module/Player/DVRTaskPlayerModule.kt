/*
 * Plays a recorded DVR task with the player in video control mode and next/previous switching
 * hidden. prepare() follows the base preparation by fetching the task's URL on the IO dispatcher
 * and starting playback under the task's name, with the screen blocked meanwhile.
 */
package ru.dalviza.sotalcloud.Menu.Module.Player

import android.content.Context

import io.reactivex.Completable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.api.DVRTask

class DVRTaskPlayerModule(context: Context, private val task: DVRTask): CastLabsPlayerModule(context) {

	private val app = context.applicationContext as SotalcloudApplication

	init {
		player.controlPanel.setMode(PlayerControlsPanel.MODE_VIDEO)
		player.switchPanel.hideNextAssetButton()
		player.switchPanel.hidePreviousAssetButton()
	}

	override fun prepare(): Completable {
		return super.prepare().andThen(Completable.create {
			GlobalScope.launch(Dispatchers.Main) {
				play()

				it.onComplete()
			}
		})
	}

	suspend fun play() {
		delegate.blockScreen()

		try {
			val url = withContext(Dispatchers.IO) {
				app.api.getDVRTaskURL(task)
			}

			play(url, task.name)
		}
		catch (exc: Exception) {
			showError(exc.localizedMessage)
		}
		finally {
			// Runs on success and failure alike, so the screen is released even when the URL fetch
			// throws.
			delegate.unblockScreen()
		}
	}

	class Source(val task: DVRTask): PlayerSource

}
