/*
 * Wraps one DVR recording task as a panel item and shows it through a RecordCoverView. A tap opens
 * the player only for records in the "recorded" state. A long press asks to confirm deletion, and
 * the remote Center key offers both watching and deleting. Deletion calls the API on the IO
 * dispatcher, then hides the sheet and reloads the module on Main; any exception is passed to
 * delegate.showError.
 */
package ru.dalviza.sotalcloud.Menu.Panel.Item

import android.content.Context
import android.view.KeyEvent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.dalviza.sotalcloud.Menu.Controller.ModuleDelegate
import ru.dalviza.sotalcloud.Menu.Controller.SheetButtonInfo
import ru.dalviza.sotalcloud.Menu.Fabric.ModuleType
import ru.dalviza.sotalcloud.Menu.Module.Player.DVRTaskPlayerModule
import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.Utility.Data.Date.DateService
import ru.dalviza.sotalcloud.Utility.Data.LocaleService
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService
import ru.dalviza.sotalcloud.api.DVRTask

class RecordCover(context: Context, val record: DVRTask) : PanelItem<RecordCoverView>(context, RecordCoverView(context)) {

    val app = SotalcloudApplication.instance

    init {
        view.setInfo(record)

        // Returning true consumes the long press, so no ordinary click follows it.
        view.setOnLongClickListener {
            showDeleteMessage()
            return@setOnLongClickListener true
        }
    }

    /**
     * Items are grouped by the date of the recording's start.
     */
    override fun markerValue(): String? = DateService.getDateValue(context, record.start.time)

    override fun layoutMarker(isLayout: Boolean) {
        super.layoutMarker(isLayout)

        view.isLayoutMarker = isLayout
    }

    override fun onTap() {
        // Records in any other state ignore the tap.
        if (record.state == "recorded") {
            delegate.addModule(
                ModuleType.Player, ModuleDelegate.StackType.Stack,
                DVRTaskPlayerModule.Source(record)
            )
        }
    }

    private fun showDeleteMessage() {
        val locale = LocaleService.shared.getCurrentLocale(context)

        val button = SheetButtonInfo(locale.value("records_delete_button")) {
            delete()
        }
        delegate.showSheet(locale.value("records_sure_to_delete"), button)
    }

    private fun delete() {
        // The coroutine runs in GlobalScope on Main, so the delegate calls run on the UI thread.
        // It is not tied to this item's lifetime.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                withContext(Dispatchers.IO) {
                    app.api.removeDVRTask(record)
                }

                // The sheet is hidden and the module reloaded only after a successful removal. On
                // failure the sheet stays open and the error is shown.
                delegate.hideSheet()
                delegate.reloadModule()
            } catch (e: Exception) {
                delegate.showError(e)
            }
        }
    }

    private fun chooseAction() {
        val locale = LocaleService.shared.getCurrentLocale(context)

        // This goes through onTap, so for a record that is not yet recorded the button does
        // nothing.
        val watchButton = SheetButtonInfo("Show record") {
            onTap()
        }

        val deleteButton = SheetButtonInfo(locale.value("records_delete_button")) {
            delete()
        }

        delegate.showSheet(locale.value("records_sure_to_delete"), watchButton, deleteButton)
    }

    override fun handleRemoteKey(key: RemoteDeviceService.Key, keyCode: Int, event: KeyEvent): Boolean {
        // Center is consumed here. Every other key goes to the base handler.
        if (key == RemoteDeviceService.Key.Center) {
            chooseAction()
            return true
        }

        return super.handleRemoteKey(key, keyCode, event)
    }
}
