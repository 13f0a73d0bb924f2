/*
 * Panel item showing either a channel or a single program in a ProgramCoverView. setChannel clears
 * the stored program, so a later tap does nothing; setProgram stores it, and a tap opens the
 * Player module for it.
 */
package ru.dalviza.sotalcloud.Menu.Panel.Item

import android.content.Context

import ru.dalviza.sotalcloud.Menu.Controller.ModuleDelegate
import ru.dalviza.sotalcloud.Menu.Fabric.ModuleType
import ru.dalviza.sotalcloud.Menu.Module.Player.ProgramPlayerSource
import ru.dalviza.sotalcloud.api.Asset
import ru.dalviza.sotalcloud.api.Program

/**
 * Обложка программы или расписания телеканала
 */
class ProgramCover : PanelItem<ProgramCoverView> {

    private var program: Program? = null

    constructor(context: Context) : super(context, ProgramCoverView(context))
    constructor(context: Context, channel: Asset) : super(context, ProgramCoverView(context)) {
        setChannel(channel)
    }
    constructor(context: Context, program: Program) : super(context, ProgramCoverView(context)) {
        setProgram(program)
    }

    fun setChannel(channel: Asset) {
        program = null
        view.setChannel(channel)
    }

    fun setProgram(program: Program) {
        this.program = program
        view.setProgram(program)
    }

    override fun onTap() {
        program?.let {
            // Opens the player only for a program that has not started or has already finished;
            // one airing now is ignored.
            if (!it.started() || it.finished()) {
                delegate.addModule(ModuleType.Player, ModuleDelegate.StackType.Stack, ProgramPlayerSource(it))
            }
        }
    }

    fun setBorderVisibility(visibility: Boolean) {
        view.setBorderVisibility(visibility)
    }

}
