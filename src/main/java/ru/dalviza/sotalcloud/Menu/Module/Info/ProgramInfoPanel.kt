/*
 * Shows the details of one TV program and lets the user play it or schedule and cancel its
 * recording. prepare() fetches the program again by id on the IO dispatcher, then runs setup() on
 * the main thread. setup() fills the title and description and builds a ProgramPlayerCover, wiring
 * its play, record and cancel-recording listeners. The cover becomes both a child element and the
 * only selectable item. setup() must run before selectionList(), because the cover is assigned
 * only there.
 */
package ru.dalviza.sotalcloud.Menu.Module.Info

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.widget.Toast

import io.reactivex.Completable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.dalviza.sotalcloud.Menu.Base.VisualElement
import ru.dalviza.sotalcloud.Menu.Controller.ModuleDelegate
import ru.dalviza.sotalcloud.Menu.Fabric.ModuleType
import ru.dalviza.sotalcloud.Menu.Module.Player.ChannelPlayerSource
import ru.dalviza.sotalcloud.Menu.Module.Player.ProgramPlayerSource
import ru.dalviza.sotalcloud.Menu.Panel.Panel
import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService
import ru.dalviza.sotalcloud.api.DVRTask
import ru.dalviza.sotalcloud.api.Program

class ProgramInfoPanel(context: Context, var program: Program) : Panel<ItemInfoView>(context, ItemInfoView(context)) {
    val app = context.applicationContext as SotalcloudApplication
    lateinit var cover: ProgramPlayerCover

    /**
     * Opens a stacked Player module in just two cases. A recorded program plays from its own
     * source. A program that has started and not finished plays its channel live. Any other
     * program does nothing.
     */
    fun play() {
        if (program.recorded) {
            delegate.addModule(ModuleType.Player, ModuleDelegate.StackType.Stack, ProgramPlayerSource(program))
        } else {
            if (program.started() && !program.finished()) {
                // The channel is force-unwrapped, so a null channel on an airing program throws
                // here.
                val channelPlayerSource = ChannelPlayerSource(program.channel!!)
                delegate.addModule(ModuleType.Player, ModuleDelegate.StackType.Stack, channelPlayerSource)
            }
        }
    }

    override fun prepare(): Completable {
        val source = this

        // The Completable finishes only after the fetch and setup() both succeed, and any
        // exception from either is passed to onError.
        return Completable.create {
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    // Replaces the program with the server's copy, so the details and cover show
                    // current data, including any existing recording task.
                    source.program = withContext(Dispatchers.IO) {
                        app.api.getProgram(source.program.id)
                    }

                    setup()

                    it.onComplete()
                } catch (e: Exception) {
                    it.onError(e)
                }
            }
        }
    }

    internal fun setup() {
        setupDetails(program)

        cover = ProgramPlayerCover(context, program)
        cover.setOnPlayListener {
            play()
        }
        cover.setOnRecordListener {
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    val dvr = withContext(Dispatchers.IO) {
                        val task = DVRTask(recorder = DVRTask.npvrRecorder, program = program)
                        app.api.createDVRTask(task)
                    }

                    // Keeping the returned task on the program lets updateView and the cancel
                    // listener see it.
                    program.dvr = dvr
                    cover.updateView()

                    Toast.makeText(context, "The program has been scheduled for recording.", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    delegate.showError(e)
                }
            }
        }
        cover.setOnCancelRecordingListener {
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    // With no stored task, no API call is made and the cover is only redrawn.
                    val dvr = program.dvr
                    if (dvr != null) {
                        withContext(Dispatchers.IO) {
                            app.api.removeDVRTask(dvr)
                        }
                        // The task is cleared only after removal succeeds, so a failure keeps it
                        // and shows the error.
                        program.dvr = null
                    }

                    cover.updateView()
                } catch (e: Exception) {
                    delegate.showError(e)
                }
            }
        }
        addChild(cover)

        view.showRating(null)
        view.controlPanel.visibility = View.GONE
        view.addCover(cover.view)
        view.setType("SHOW")
    }

    private fun setupDetails(program: Program) {
        view.titleLabel.text = program.name
        view.descriptionLabel.text = program.description
    }

    /**
     * Calling this before setup() throws, because cover is lateinit.
     */
    override fun selectionList(): List<VisualElement<*>>? {
        val list = ArrayList<VisualElement<*>>()
        list.add(cover)

        return list
    }

    override fun handleRemoteKey(key: RemoteDeviceService.Key, keyCode: Int, event: KeyEvent): Boolean {
        // The base panel handles the key first. Up and Down move the selection only if it
        // declines, and all other keys return false.
        if (super.handleRemoteKey(key, keyCode, event)) {
            return true
        }

        when (key) {
            RemoteDeviceService.Key.Up -> {
                return selectPrevious()
            }
            RemoteDeviceService.Key.Down -> {
                return selectNext()
            }
            else -> {}
        }

        return false
    }
}
