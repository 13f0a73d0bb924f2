package ru.dalviza.sotalcloud.widget

/**
 * Picks a presenter per item and lists every presenter it can return.
 */
interface PresenterSelector {
    fun selectPresenter(item: Any?): Presenter
    fun getPresenters(): List<Presenter>
}
