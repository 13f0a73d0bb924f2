/*
 * Builds the settings screen, which has a language spinner, a parental control entry, a logout
 * action and an optional reset-password action. Picking a locale applies it on the device, saves
 * it to the backend and updates the application, all on the main thread. Opening parental control
 * first asks the server whether it is enabled. If it is, a PIN is asked for and checked before the
 * ParentalControl module is pushed onto the stack; if not, the module is pushed at once. The
 * screen is blocked during each request and unblocked before any popup appears.
 */
package ru.dalviza.sotalcloud.Menu.Module.Settings

import android.content.Context
import android.view.KeyEvent
import android.view.View

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import ru.dalviza.sotalcloud.Login.CustomLoginCreator
import ru.dalviza.sotalcloud.Menu.Base.VisualElement
import ru.dalviza.sotalcloud.Menu.Controller.ModuleDelegate
import ru.dalviza.sotalcloud.Menu.Fabric.ModuleType
import ru.dalviza.sotalcloud.Menu.Module.Module
import ru.dalviza.sotalcloud.Menu.Panel.Base.SpinnerPanel
import ru.dalviza.sotalcloud.Menu.TopBar.TopBarTitle
import ru.dalviza.sotalcloud.Net.ParentalControlRequest
import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.Utility.Data.LocaleService
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService

class SettingsModule(context: Context) : Module<SettingsModuleView>(context, SettingsModuleView(context)) {

    private val app = context.applicationContext as SotalcloudApplication
    private val request = ParentalControlRequest()

    private val languagePanel: SpinnerPanel = SpinnerPanel(context, view.languageSpinner, view.languagePanelView)

    /**
     * Wraps a plain view so it can take TV focus: being selected sets the style's selection
     * background, and losing selection clears it.
     */
    private val parentalControlPanel: VisualElement<View> =
        object : VisualElement<View>(context, view.parentalControlPanelView) {
            override fun enableTVSelection() {
                super.enableTVSelection()
                view.background = RemoteDeviceService.selectionBackground(style)
            }

            override fun disableTVSelection() {
                super.disableTVSelection()
                view.background = null
            }
        }

    private val alert = CheckPinAlert(context)

    init {
        view.setParentalControlAction { checkParentalControl() }
        view.setLogoutButtonAction { delegate.logout() }
        // The reset-password button gets an action only when the login creator reports reset
        // support.
        if (CustomLoginCreator.haveResetPassword()) {
            view.setResetPasswordButtonAction {
                val intent = CustomLoginCreator.runResetLoginActivity(context)
                context.startActivity(intent)
            }
        }
        initLocaleSpinner()
    }

    private fun initLocaleSpinner() {
        val adapter = LocaleSpinnerAdapter(context, style)
        val localeList = LocaleService.shared.localeList
        val currentLocale = LocaleService.shared.getCurrentLocale(context)

        adapter.setLocaleObjectList(localeList)
        // The spinner starts at the current locale's index, or at -1 if that locale is not in the
        // list.
        view.setLocaleAdapter(adapter, localeList.indexOf(currentLocale))
        view.setLocaleListener(object: SettingsModuleView.LocaleListener {
            override fun changeLocale(localeObject: Any) {
                // The steps run in order: apply on the device, save the upper-cased code (for
                // example "en" becomes "EN"), then apply in the application. An exception skips
                // the remaining steps without any message.
                GlobalScope.launch(Dispatchers.Main) {
                    try {
                        LocaleService.shared.changeCurrentLocale(context, localeObject as LocaleService.Locale)
                        CustomLoginCreator.tryToSaveLanguageToBackend(
                            localeObject.code.uppercase()
                        )
                        app.changeLocale(localeObject.code)
                    } catch (e: Exception) {
                        // Locale change failures are ignored
                    }
                }
            }
        })
    }

    override fun updateTitle(title: TopBarTitle) {
        title.setTitle("settings_module_title")
    }

    private fun checkParentalControl() {
        delegate.blockScreen()
        // The result says whether parental control is enabled. Request errors are passed to the
        // delegate's showError.
        request.checkState().subscribe({ isEnable ->
            if (isEnable) {
                showPinRequestPopup()
            } else {
                showParentalControlModule()
            }
        }, { t -> delegate.showError(t) })
    }

    private fun showPinRequestPopup() {
        delegate.unblockScreen()
        alert.showPinRequestAlert(object : CheckPinAlert.Action {
            override fun alertAction(pinText: String?) {
                // A null PIN text starts no check.
                pinText?.let { s -> checkPin(s) }
            }
        })
    }

    private fun showPinErrorPopup() {
        delegate.unblockScreen()
        alert.showIncorrectPinError()
    }

    private fun checkPin(pinCode: String) {
        // Only a PIN of exactly four characters reaches the server; "123" gets the invalid-PIN
        // error without any request. The characters are not checked for digits.
        if (pinCode.length == 4) {
            delegate.blockScreen()
            request.checkPin(pinCode).subscribe({ isCorrect ->
                if (isCorrect) {
                    showParentalControlModule()
                } else {
                    showPinErrorPopup()
                }
            }, { _ -> showPinErrorPopup() })
        } else {
            alert.showInvalidPinError()
        }
    }

    private fun showParentalControlModule() {
        delegate.addModule(ModuleType.ParentalControl, ModuleDelegate.StackType.Stack)
    }

    /**
     * Up/Down navigation follows this order: the language panel, then the parental control panel.
     */
    override fun selectionList(): List<VisualElement<*>>? {
        val list = mutableListOf<VisualElement<*>>()
        list.add(languagePanel)
        list.add(parentalControlPanel)
        return list
    }

    override fun handleRemoteKey(key: RemoteDeviceService.Key, keyCode: Int, event: KeyEvent): Boolean {
        // The base class gets the key first, and anything it consumes stops here.
        if (super.handleRemoteKey(key, keyCode, event)) return true

        when (key) {
            RemoteDeviceService.Key.Up -> return selectPrevious()
            RemoteDeviceService.Key.Down -> return selectNext()
            RemoteDeviceService.Key.Center -> {
                // Center on the language panel matches nothing here, so the key is reported as
                // unhandled.
                when (tvSelection) {
                    parentalControlPanel -> {
                        checkParentalControl()
                        return true
                    }
                }
            }
            else -> {}
        }

        return false
    }
}
