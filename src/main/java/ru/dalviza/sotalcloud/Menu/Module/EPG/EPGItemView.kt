/*
 * Renders one programme row of the guide. setContent turns a Program into a time interval, a
 * title, a time-and-genre description and badge states, and updateRecordState can later refresh
 * just the record badge. updateStyle takes colours, fonts, padding, spacing and the shadow from
 * the style service and sizes the logo from the row height. After each measure pass, onMeasure
 * checks the item's width against its height and reapplies the logo visibility.
 */
package ru.dalviza.sotalcloud.Menu.Module.EPG

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.Locale

import kotlin.math.roundToInt

import ru.dalviza.sotalcloud.AppDecisionConfig
import ru.dalviza.sotalcloud.Menu.Panel.Item.BaseSelectionView
import ru.dalviza.sotalcloud.R
import ru.dalviza.sotalcloud.Utility.Data.Date.DateService
import ru.dalviza.sotalcloud.Utility.Shadow.ShadowView
import ru.dalviza.sotalcloud.Utility.Style.ViewService
import ru.dalviza.sotalcloud.Utility.View.ColorImageView
import ru.dalviza.sotalcloud.Utility.View.NetImageView
import ru.dalviza.sotalcloud.api.Program

/**
 * Основное окно элемента
 */
@SuppressLint("ViewConstructor")
class EPGItemView(context: Context) : BaseSelectionView(context, R.layout.epg_item) {

    private val logoView: NetImageView = findViewById(R.id.logo_view)
    private val titleLabel: TextView = findViewById(R.id.title_label)
    private val descriptionLabel: TextView = findViewById(R.id.description_label)
    private val catchupImageView: ColorImageView = findViewById(R.id.catchup_image_view)
    private val recordImageView: ColorImageView = findViewById(R.id.record_image_view)
    private val recordScheduledImageView: ColorImageView = findViewById(R.id.record_schedule_image_view)

    /**
     * интервал времени
     */
    var timeInterval: DateService.Interval? = null
        /**
         * Получение интервала
         * @return - временной интервал
         */
        get
            /**
             * Only setContent assigns it, as the start time plus the duration taken from the
             * programme's Date values; it stays null until the first setContent call.
             */
            private set

    // MARK: - View
    override fun updateStyle() {
        catchupImageView.setColor(style.general.activeColor())
        recordImageView.setColor(style.general.activeColor())
        recordScheduledImageView.setColor(style.general.activeColor())
        style.epg.updateTitleLabel(context, titleLabel)
        style.epg.updateSubtitleLabel(context, descriptionLabel)

        // Each side gets half the EPG spacing as a margin, so two neighbouring items together
        // leave one full spacing between them.
        val spacing = style.epg.spacing() / 2

        val shadowView = findViewById<ShadowView>(R.id.shadow_view)
        style.epg.shadow()?.apply {
            cornerRadius = 4
            // The shadow view's margin is reduced by the rounded shadow radius so the blur fits in
            // the same spacing; for example, spacing 8 with radius 3.4 gives a margin of 5.
            val shadowMargin = spacing - shadowRadius.roundToInt()
            shadowView.let { ViewService.changeViewMargins(it, Rect(shadowMargin, shadowMargin, shadowMargin, shadowMargin)) }
            shadowView.changeOption(this)
        }

        findViewById<View>(R.id.container).apply {
            // The config flag switches the background between the app's colour resource and the
            // style's general background colour.
            setBackgroundColor(
                if (AppDecisionConfig.forceAndroidResBackgroundColors)
                    resources.getColor(R.color.mainBackgroundColor)
                else
                    style.general.backgroundColor()
            )
            val inset = style.epg.itemPadding()
            setPadding(inset.left, inset.top, inset.right, inset.bottom)
            ViewService.changeViewMargins(this, Rect(spacing, spacing, spacing, spacing))
        }

        // The logo height is the row height minus the full spacing and the vertical item padding,
        // and its width is twice that; for example, row 100, spacing 16 and padding 12 give a
        // 144x72 logo.
        val logoSize = style.epg.rowHeight() - style.epg.spacing() - style.epg.itemPadding().verticalInset()
        ViewService.changeViewSize(logoView, logoSize * 2, logoSize)
    }

    private var logoSizeIsAcceptable = true
    private var logoContainPoster = true

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // True when the measured item is at least twice as wide as it is tall; for example,
        // 300x120 passes but 200x120 does not.
        logoSizeIsAcceptable = measuredWidth >= measuredHeight * 2
        updateLogoVisibility()
    }

    private fun updateLogoVisibility() {
        val visibility = View.GONE

        // Visibility is only assigned when it differs, so repeated measure passes do not set the
        // same value again.
        if (logoView.visibility != visibility) {
            logoView.visibility = visibility
        }
    }


    /**
     * Настроить данные программы
     * @param program - программа
     */
    fun setContent(program: Program) {
        val startTime = program.start.time
        val endTime = program.end.time
        val duration = endTime - startTime
        timeInterval = DateService.Interval(startTime, duration)

        // The duration is compared in the same units as the start and end times; programmes at or
        // under the limit show only "..." and no description, while longer ones show their name
        // and time range.
        if (duration <= 15 * DateService.Minute) {
            titleLabel.text = "..."
            descriptionLabel.text = null
        } else {
            titleLabel.text = program.name
            descriptionLabel.text = getDescription(program)
        }

        // Both record badges are hidden first, then updateRecordState may show the record badge
        // again; the scheduled badge stays hidden here.
        catchupImageView.visibility = if (program.recorded) View.VISIBLE else View.GONE
        recordImageView.visibility = View.GONE
        recordScheduledImageView.visibility = View.GONE
        updateRecordState(program)

        updateLogoVisibility()
    }

    /**
     * Обновить статус записи
     *
     * @param program - программа
     */
    fun updateRecordState(program: Program) {
        // A programme with a dvr value shows the record badge, fully opaque once it has started
        // and at half opacity before that.
        if (program.dvr != null) {
            recordImageView.visibility = View.VISIBLE
            recordImageView.alpha = if (program.started()) 1.0f else 0.5f
        } else {
            recordImageView.visibility = View.GONE
        }
    }

    private fun getDescription(program: Program): String {
        // Produces the start and end as 24-hour "HH:mm" text in the default locale, for example
        // "20:00 - 21:30", and appends " / " plus comma-separated genre names when there are any,
        // for example "20:00 - 21:30 / News, Sport".
        val dateFormatter = SimpleDateFormat("HH:mm", Locale.getDefault())
        var description = dateFormatter.format(program.start) + " - " + dateFormatter.format(program.end)

        program.genres?.let { genres ->
            if (genres.isNotEmpty()) {
                description += " / " + genres.joinToString(separator = ", ") { it.name }
            }
        }
        return description
    }
}
