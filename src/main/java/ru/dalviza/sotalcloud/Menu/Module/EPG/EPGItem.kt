/*
 * Wraps an EPGItemView as a panel item holding one programme: setProgram stores it and fills the
 * view, onResume refreshes only the record badge, and a tap asks the delegate to stack a ShowInfo
 * module for that programme.
 */
package ru.dalviza.sotalcloud.Menu.Module.EPG

import android.content.Context

import ru.dalviza.sotalcloud.Menu.Controller.ModuleDelegate
import ru.dalviza.sotalcloud.Menu.Fabric.ModuleType
import ru.dalviza.sotalcloud.Menu.Panel.Item.PanelItem
import ru.dalviza.sotalcloud.api.Program

class EPGItem
/**
 * Конструктор EPGItem
 */
    (
    context: Context
) : PanelItem<EPGItemView>(context, EPGItemView(context)) {

    private var program: Program? = null

    override fun onResume() {
        super.onResume()

        program?.let {
            view.updateRecordState(it)
        }
    }

    // MARK: - PanelItem
    override fun onTap() {
        // The stored programme is passed as it is, so it is null if setProgram was never called.
        delegate.addModule(ModuleType.ShowInfo, ModuleDelegate.StackType.Stack, program)
    }

    /**
     * установка программы
     * @param program - программа с датой начала и окончания
     */
    fun setProgram(program: Program) {
        this.program = program
        view.setContent(program)
    }
}
