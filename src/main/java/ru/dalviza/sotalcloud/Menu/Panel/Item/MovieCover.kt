/*
 * Panel item wrapping a movie asset; setMovie feeds it to the MovieCoverView, and a tap pushes a
 * MovieInfo module onto the stack with it.
 */
package ru.dalviza.sotalcloud.Menu.Panel.Item

import android.content.Context

import ru.dalviza.sotalcloud.Menu.Controller.ModuleDelegate
import ru.dalviza.sotalcloud.Menu.Fabric.ModuleType
import ru.dalviza.sotalcloud.api.Asset

open class MovieCover : PanelItem<MovieCoverView> {
    private var movie: Asset? = null

    constructor(context: Context) : super(context, MovieCoverView(context))

    constructor(context: Context, movie: Asset) : this(context) {
        this.movie = movie
    }

    /**
     * Keeps the stored asset and the shown labels in step.
     */
    fun setMovie(movie: Asset) {
        this.movie = movie
        view.setMovie(movie)
    }

    override fun onTap() {
        delegate.addModule(ModuleType.MovieInfo, ModuleDelegate.StackType.Stack, movie)
    }

}
