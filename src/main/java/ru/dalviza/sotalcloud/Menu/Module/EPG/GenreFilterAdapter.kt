/*
 * Builds the spinner's genre list once, at construction, from the genres of the given channels: an
 * "all" entry plus each distinct genre, sorted by order. updateView and getView both style a
 * TextView through the EPG style and show the name at that index. getCount, getItem and getItemId
 * read the same list.
 */
package ru.dalviza.sotalcloud.Menu.Module.EPG

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import ru.dalviza.sotalcloud.Menu.Panel.Base.SpinnerPanelAdapter
import ru.dalviza.sotalcloud.R
import ru.dalviza.sotalcloud.Utility.Data.LocaleService
import ru.dalviza.sotalcloud.Utility.Style.StyleService
import ru.dalviza.sotalcloud.api.Asset
import ru.dalviza.sotalcloud.api.Genre

/**
 * Адаптер для спиннера жанров
 */
class GenreFilterAdapter
/**
 * Конструктор адаптера жанров
 * @param context - контекст
 * @param style - стиль
 * @param channels - список ассетов
 */
    (
    private val context: Context,
    private val style: StyleService.EPG,
    channels: List<Asset>
) : SpinnerPanelAdapter(context, R.layout.custom_spinner_dropdown_item) {

    private val mutableGenres = mutableListOf<Genre>()
    val genres: List<Genre>
        get() = mutableGenres

    init {
        parseGenres(channels)
    }

    private fun parseGenres(channels: List<Asset>) {
        // The added entry has id 0 and order -1000, so after sorting it stays first unless a genre
        // has a lower order; its label is the current locale's "epg_all_channels" value.
        val allGenre = Genre(
            id = 0,
            name = LocaleService.shared.getCurrentLocale(context).value("epg_all_channels"),
            order = -1000
        )
        mutableGenres.add(allGenre)

        // Genres are deduplicated by id with the first occurrence kept, and channels whose genre
        // list is null add nothing.
        val ids = mutableSetOf<Any>()

        channels.forEach { asset ->
            (asset.genres ?: emptyList()).forEach { genre ->
                if (!ids.contains(genre.id)) {
                    mutableGenres.add(genre)
                    ids.add(genre.id)
                }
            }
        }

        if (mutableGenres.size > 1) {
            // sortBy is stable, so genres with equal order keep the order in which they were first
            // seen across the channels.
            mutableGenres.sortBy { it.order }
        }
    }

    /**
     * Получить жанр по индексу
     * @param position - позиция жанра в списке
     * @return - жанр либо null
     */
    fun getGenre(position: Int): Genre? = mutableGenres[position]

    // MARK: - SpinnerPanelAdapter
    override fun updateView(view: View, index: Int) {
        val textView = view as TextView
        style.updateGenreSelectionLabel(context, textView)
        textView.text = mutableGenres[index].name
    }

    // MARK: - BaseAdapter
    override fun getCount(): Int {
        return mutableGenres.size
    }

    override fun getItem(position: Int): Any {
        return getGenre(position) ?: 0
    }

    override fun getItemId(position: Int): Long {
        return getGenre(position)?.id?.toLong() ?: 0L
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A fresh label is created on every call, styled the same way as in updateView.
        val label = TextView(context)
        style.updateGenreSelectionLabel(context, label)
        label.text = mutableGenres[position].name
        return label
    }
}
