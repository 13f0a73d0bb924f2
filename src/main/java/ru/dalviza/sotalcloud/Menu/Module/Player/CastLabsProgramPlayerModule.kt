/*
 * Plays one program's catch-up stream. After the base preparation, prepare() fetches the program's
 * catch-up URL on the IO dispatcher and starts playback under the program's name, with the screen
 * blocked meanwhile.
 */
package ru.dalviza.sotalcloud.Menu.Module.Player

import android.content.Context

import io.reactivex.Completable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.api.Program

class CastLabsProgramPlayerModule(context: Context, private val program: Program): CastLabsPlayerModule(context) {

	private val app = context.applicationContext as SotalcloudApplication

	init {
		player.switchPanel.hideNextAssetButton()
		player.switchPanel.hidePreviousAssetButton()
	}

	override fun prepare(): Completable {
		return super.prepare().andThen(Completable.create {
			GlobalScope.launch(Dispatchers.Main) {
				play()

				// Completes only after play() returns. play() catches its own exceptions, so a
				// failed fetch or playback start never reaches this Completable as an error.
				it.onComplete()
			}
		})
	}

	suspend fun play() {
		delegate.blockScreen()

		try {
			val url = withContext(Dispatchers.IO) {
				app.api.getProgramCatchupURL(program.id)
			}

			play(url, program.name)
		}
		catch (exc: Exception) {
			showError(exc.localizedMessage)
		}
		finally {
			delegate.unblockScreen()
		}
	}

}
