package ru.dalviza.sotalcloud.widget

import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * Holds the view that a Presenter built and later binds items into.
 */
class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)
