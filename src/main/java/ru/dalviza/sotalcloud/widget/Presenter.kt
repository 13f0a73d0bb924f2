/*
 * Creates a view holder for a parent, then binds an item into it.
 */
package ru.dalviza.sotalcloud.widget

import android.view.ViewGroup

interface Presenter {
    fun onCreateViewHolder(parent: ViewGroup): ViewHolder
    fun onBindViewHolder(holder: ViewHolder, item: Any)
}
