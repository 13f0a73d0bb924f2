/*
 * Builds menu modules from a ModuleType and hands them out as an Rx Single. createModule first
 * tries hand-coded modules; if that gives nothing, it builds a ComplexModule from panels described
 * in the module_list XML resource. Some types only cause a side effect, such as opening a web page
 * or starting an activity, and yield no module, which the caller receives as a CancelError. The
 * XML is parsed once into a companion field shared by every factory. Each module is styled and
 * prepared before the Single emits it.
 */
package ru.dalviza.sotalcloud.Menu.Fabric

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.util.Log

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

import ru.dalviza.sotalcloud.Menu.CatchUp.CatchUpModule
import ru.dalviza.sotalcloud.Menu.Module.Category.CategoryModule
import ru.dalviza.sotalcloud.Menu.Module.Category.GenreCategoryModule
import ru.dalviza.sotalcloud.Menu.Module.Category.GenreModule
import ru.dalviza.sotalcloud.Menu.Module.ComplexModule
import ru.dalviza.sotalcloud.Menu.Module.EPG.EPGModule
import ru.dalviza.sotalcloud.Menu.Module.Info.PurchaseModule
import ru.dalviza.sotalcloud.Menu.Module.MainMenu.MainMenuModule
import ru.dalviza.sotalcloud.Menu.Module.Module
import ru.dalviza.sotalcloud.Menu.Module.MovieMenu.MovieMenuModule
import ru.dalviza.sotalcloud.Menu.Module.Player.ChannelPlayerSource
import ru.dalviza.sotalcloud.Menu.Module.Player.PlayerModuleCreator
import ru.dalviza.sotalcloud.Menu.Module.Player.PlayerSource
import ru.dalviza.sotalcloud.Menu.Module.Search.SearchModule
import ru.dalviza.sotalcloud.Menu.Module.Settings.ParentalControlModule
import ru.dalviza.sotalcloud.Menu.Module.Settings.SettingsModule
import ru.dalviza.sotalcloud.Menu.Module.TestModule
import ru.dalviza.sotalcloud.Menu.Panel.Panel
import ru.dalviza.sotalcloud.R
import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.Utility.CancelError
import ru.dalviza.sotalcloud.Utility.Data.DataManager
import ru.dalviza.sotalcloud.Utility.Data.DataManager.XMLTag
import ru.dalviza.sotalcloud.Utility.Style.StyleService
import ru.dalviza.sotalcloud.api.Asset
import ru.dalviza.sotalcloud.api.Program
import ru.dalviza.sotalcloud.fragment.ChannelPlayerActivity

/**
 * Each instance keeps its own PanelFabric and its own cached main menu.
 */
class ModuleFabric(private val context: Context) {

    companion object {
        /**
         * Filled lazily by loadInfo and kept for the life of the process.
         */
        private var moduleInfoList: List<XMLTag>? = null

        fun createFabric(context: Context): ModuleFabric {
            return ModuleFabric(context)
        }
    }

    private val app = context.applicationContext as SotalcloudApplication
    private val fabric = PanelFabric(context)

    /**
     * Created on the first MainMenu request; later requests to the same factory return this same
     * module.
     */
    private var mainMenu: Module<*>? = null;

    fun createModule(type: ModuleType, style: StyleService, info: Any? = null): Single<Module<*>> {
        Log.d("ModuleFabric", "creating module $type at ${Looper.myLooper()}")
        // Sets the type on the panel factory before either creation path runs.
        fabric.setModuleType(type)
        val module = createCustomModule(type, info) ?: createPanelModule(type, info)
        // A null from both paths, whether from an unknown type or a side-effect-only type, becomes
        // a CancelError.
        return if(module == null) Single.error(CancelError())
        else {
            module.setStyle(style)
            // The module is emitted only after prepare() completes, and it arrives on the main
            // thread.
            module.prepare().observeOn(AndroidSchedulers.mainThread()).andThen(Single.just(module))
        }
    }

    private fun createCustomModule(type: ModuleType, info: Any?): Module<*>? {
        if(type === ModuleType.MainMenu) {
            if(mainMenu == null)
                mainMenu = MainMenuModule(context)
            return mainMenu
        }
        if(type == ModuleType.MovieMenu) {
           return MovieMenuModule(context)
        }
        if(type == ModuleType.Accounts) {
            goToAccountsWeb()
            return null
        }
        // Builds a module only when info is a PlayerSource; any other info returns null.
        if(type === ModuleType.Player) {
            val source = info as? PlayerSource
            if(source is PlayerSource)
                return PlayerModuleCreator.create(context, source)
            else if(source is ChannelPlayerSource) {
                (context as Activity).startActivity(ChannelPlayerActivity.create(context, source.channel));
            }
            return null
        }
        // EPG is matched by key, ignoring case, not by identity.
        if("EPG".equals(type.key, true)) {
            return EPGModule(context)
        }
        if(type === ModuleType.Search) {
            return SearchModule(context)
        }
        if(type === ModuleType.Settings) {
            return SettingsModule(context)
        }
        if(type === ModuleType.ParentalControl) {
            return ParentalControlModule(context)
        }
        if(type === ModuleType.Purchase) {
            return PurchaseModule(context)
        }
        // Any key with this prefix gives a CatchUpModule, whatever follows it.
        if (type.key.startsWith("CatchUp")) {
            return CatchUpModule(context)
        }
        // Parametrized keys have the form "Name:arg1:arg2"; trailing empty parts are dropped
        if(type.key.startsWith("CategoryModule")) {
            // "CategoryModule:a:b" splits to ["CategoryModule", "a", "b"], so both arguments must
            // be present.
            val v = type.key.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            return CategoryModule(context, v[1], v[2])
        }
        if(type.key.startsWith("GenreModule")) {
            val v = type.key.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // "GenreModule:a:b" gives (a, b), while "GenreModule:x" gives (null, x).
            if(v.size > 2)
                return GenreModule(context, v[1], v[2])
            return GenreModule(context, null, v[1])
        }
        if(type.key.startsWith("NarMovieModule")) {
            val v = type.key.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // Needs one argument after the name, as in "NarMovieModule:x".
            return GenreCategoryModule(context, v[1])
        }
        return null
    }

    /**
     * Does nothing when the application has no customer portal URL.
     */
    private fun goToAccountsWeb() {
        val uri = app.customerPortalURL
        if (uri != null) {
            val intent = Intent(Intent.ACTION_VIEW, uri)
            context.startActivity(intent)
        }
    }

    private fun createPanelModule(type: ModuleType, info: Any?): Module<*>? {
        loadInfo()
        // A type with no matching XML tag produces no module.
        val moduleInfo = getModuleInfo(type) ?: return null
        // Passes the module's parameters down to its child panel tags, all but its own title.
        moduleInfo.copyParametersTo(moduleInfo.children, "title")
        // A title of ":asset" is replaced by the info's name.
        val title = getTitle(moduleInfo.parameterList["title"], info)
        val panelList = createPanelList(moduleInfo.children, info)
        // With no panels, there is no module, and createModule turns this into a CancelError.
        if(panelList.size == 0) {
            TestModule(context).setTitle(title)
            return null
        }
        val module = ComplexModule(context)
        module.setPanels(panelList)
        module.setTitle(title)
        return module
    }

    private fun loadInfo() {
        if(moduleInfoList == null)
            // Later calls from any instance reuse the list parsed here.
            moduleInfoList = DataManager.parse(context, R.xml.module_list)
    }

    private fun getModuleInfo(type: ModuleType): XMLTag? {
        // Requires loadInfo to have run first. The first tag whose name matches the key, ignoring
        // case, is returned through copy().
        for (tag in moduleInfoList!!) {
            if(type.key.equals(tag.name, ignoreCase = true)) {
                return tag.copy()
            }
        }
        return null
    }

    private fun getTitle(title: String?, info: Any?): String? {
        if(title == null) return null
        var result = title
        // Asset and Program are handled the same way. Titles other than ":asset" pass through
        // unchanged.
        if(info is Asset && title.equals(":asset", ignoreCase = true)) {
            result = info.name
        } else if(info is Program && title.equals(":asset", ignoreCase = true)) {
            result = info.name
        }
        return result
    }

    private fun createPanelList(panelInfoList: List<XMLTag>, info: Any?): List<Panel<*>> {
        return fabric.create(panelInfoList, info)
    }

    /**
     * Matches the exact runtime class only, so subclasses of panelClass are skipped. The cast is
     * unchecked but holds because the classes are equal.
     */
    private fun <PanelType : Panel<*>> searchPanel(panelList: List<Panel<*>>, panelClass: Class<PanelType>): PanelType? {
        for (panel in panelList) {
            if (panel.javaClass == panelClass) {
                return panel as PanelType
            }
        }
        return null
    }
}
