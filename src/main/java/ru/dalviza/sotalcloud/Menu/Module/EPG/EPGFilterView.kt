/*
 * Inflates the filter panel layout and exposes its genre and date controls to EPGFilter. The genre
 * control appears in one of two forms, chosen by
 * AppDecisionConfig.useAlertListDialogInsteadSpinners: a text label that opens an alert list, or a
 * Spinner backed by GenreFilterAdapter. Both forms report the choice to GenreFilterHandler, where
 * null means no genre filter. The date label only displays the formatted day, and picking a date
 * is left to the action given to setDateFilterAction. updateStyle applies margins and label
 * styling from the current style.
 */
package ru.dalviza.sotalcloud.Menu.Module.EPG

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Rect
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

import ru.dalviza.sotalcloud.AppDecisionConfig
import ru.dalviza.sotalcloud.Menu.Base.BaseLayoutView
import ru.dalviza.sotalcloud.R
import ru.dalviza.sotalcloud.Utility.Data.Date.DateBuilder
import ru.dalviza.sotalcloud.Utility.Data.LocaleService
import ru.dalviza.sotalcloud.Utility.Style.ViewService
import ru.dalviza.sotalcloud.api.Asset
import ru.dalviza.sotalcloud.api.Genre

class EPGFilterView(context: Context) : BaseLayoutView(context, R.layout.epg_filter_panel) {
    interface GenreFilterHandler {
        fun changeGenreFilter(genre: Genre?)
    }

    private val genreFilter: View = findViewById(R.id.genre_filter)
    /**
     * Spinner form of the genre selector. It is public so that EPGFilter can wrap it in a
     * SpinnerPanel.
     */
    val genreFilterLabel: Spinner = findViewById(R.id.genre_filter_label)
    /**
     * Text form used in alert-dialog mode. EPGFilter clicks it when Center is pressed.
     */
    val genreFilterLabelTextView: TextView = findViewById(R.id.genre_filter_label_text_view)
    val genreFilterForeground: View = findViewById(R.id.genre_filter_foreground)
    val dateFilter: View = findViewById(R.id.date_filter)
    private val dateFilterLabel: TextView = findViewById(R.id.date_filter_label)
    val dateFilterForeground: View = findViewById(R.id.date_filter_foreground)

    fun setDateFilterAction(action: Runnable) {
        dateFilter.setOnClickListener(View.OnClickListener { view: View? -> action.run() })
    }

    override fun updateStyle() {
        super.updateStyle()

        // Only the left margin of the genre area and the right margin of the date area are set,
        // and the other sides are zero.
        ViewService.changeViewMargins(genreFilter, Rect(style.epg.genreSelectionLeftMargin(), 0, 0, 0))
        ViewService.changeViewMargins(dateFilter, Rect(0, 0, style.epg.dateSelectionRightMargin(), 0))
        style.epg.updateDateSelectionLabel(context, dateFilterLabel)
    }

    fun updateGenreFilter(channels: List<Asset>, handler: GenreFilterHandler) {
        val epg = style.epg
        // Each call makes exactly one of the two genre controls visible and hides the other.
        if (AppDecisionConfig.useAlertListDialogInsteadSpinners) {
            genreFilterLabelTextView.setVisibility(VISIBLE)
            genreFilterLabel.setVisibility(GONE)

            val localeService = LocaleService.shared;
            var allAssetsStr = localeService.getCurrentLocale(this.context).value("all_assets_title");
            // Each call resets the label to the localized all-assets title.
            genreFilterLabelTextView.setText(allAssetsStr)
            style.epg.updateGenreSelectionLabel(this.context, genreFilterLabelTextView)

            // A new adapter is built from the given channels, and the click listener captures it,
            // so the alert list reflects the channels from the latest call.
            val adapter = GenreFilterAdapter(context, epg, channels)
            genreFilterLabelTextView.setOnClickListener({
                showGenreSelectAlert(this.context, adapter, handler)
            })
            // Returning false lets key events fall through to the default handling.
            genreFilterLabelTextView.setOnKeyListener({ view, i, event ->
                false
            })
        } else {
            genreFilterLabelTextView.setVisibility(GONE)
            genreFilterLabel.setVisibility(VISIBLE)

            val adapter = GenreFilterAdapter(context, epg, channels)
            genreFilterLabel.setAdapter(adapter)

            // The selected position is mapped through adapter.getGenre, and the result is passed
            // on as it is, even if it is null.
            genreFilterLabel.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    val genre = adapter.getGenre(position)
                    handler.changeGenreFilter(genre)
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                    handler.changeGenreFilter(null)
                }
            })

        }
    }

    internal
    fun showGenreSelectAlert(context: Context, adapter: GenreFilterAdapter, handler: GenreFilterHandler) {
        // Rows are added in the order of adapter.genres, and the click handler looks up
        // adapter.getGenre using the clicked row index.
        val arrayAdapter = ArrayAdapter<String>(context, android.R.layout.select_dialog_singlechoice)
        val builder = AlertDialog.Builder(context)
        for (genre in adapter.genres) {
            // A genre with id 0 is shown as the localized all-assets title instead of its name.
            if (genre.id == 0) {
                var allAssetsStr = LocaleService.shared.getCurrentLocale(context).value("all_assets_title");
                arrayAdapter.add(allAssetsStr)
            } else {
                val name = genre.name
                arrayAdapter.add(name)
            }
            
        }
        builder.setNegativeButton("cancel", {dialog, which ->
            dialog.dismiss()
        })
        // The dialog closes first. Id 0 resets the label and sends null to clear the filter. Any
        // other genre shows its name and is sent as the filter. A null result from getGenre
        // changes nothing.
        builder.setAdapter(arrayAdapter,  DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            val genre = adapter.getGenre(which)
            if (genre != null) {
                if (genre.id == 0) {
                    var allAssetsStr = LocaleService.shared.getCurrentLocale(context).value("all_assets_title");
                    genreFilterLabelTextView.setText(allAssetsStr)
                    handler.changeGenreFilter(null)
                } else {
                    genreFilterLabelTextView.setText(genre.name)
                    handler.changeGenreFilter(genre)
                }
            }
        })
        builder.create().show()
    }

    /**
     Set date filter value
     @param dateBuilder Date builder
     */
    fun setDateFilterValue(dateBuilder: DateBuilder) {
        // Formats the date with a fixed pattern: two-digit day, two-digit month and four-digit
        // year, separated by dots.
        val formattedDate = dateBuilder.getFormattedDate(context, dateFormat)
        dateFilterLabel.setText(formattedDate)
    }

    companion object {
        /**
         * Shared by all instances of this view.
         */
        private var dateFormat: String = "dd.MM.yyyy"
    }
}
