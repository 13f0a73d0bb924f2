/*
 * Shows how much of the recording quota is used, as a percent label, a two-part weighted bar and a
 * line telling how many records remain. prepare picks the limit from the subscriber or, failing
 * that, the tenant, then fetches the record count off the main thread. Each setter redraws through
 * updateProgressBar, which feeds setProgress. reload reruns prepare and passes any failure to the
 * delegate.
 */
package ru.dalviza.sotalcloud.Menu.Panel.Records

import android.content.Context
import android.view.View
import android.widget.TextView
import io.reactivex.Completable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.dalviza.sotalcloud.Menu.Base.BaseLayoutView
import ru.dalviza.sotalcloud.Menu.Panel.Panel
import ru.dalviza.sotalcloud.R
import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.Utility.Data.LocaleService
import ru.dalviza.sotalcloud.Utility.Style.ViewService
import ru.dalviza.sotalcloud.Utility.View.ColorImageView
import ru.dalviza.sotalcloud.api.DVRTaskRequest
import kotlin.math.roundToInt

class RecordsStatusPanel(context: Context) : Panel<BaseLayoutView>(context, BaseLayoutView(context, R.layout.panel_records_status)) {

    val app = SotalcloudApplication.instance

    private val percentLabel: TextView
    private val progressView: View
    private val storageView: View
    private val descriptionLabel: TextView
    private var recordCount: Int = 0
    /**
     * A limit of zero or below is drawn as unlimited storage, so the panel reads unlimited until a
     * positive limit is set.
     */
    private var recordLimit: Int = -1

    init {
        percentLabel = view.findViewById(R.id.percent_label)
        progressView = view.findViewById(R.id.progress_view)
        storageView = view.findViewById(R.id.storage_view)
        descriptionLabel = view.findViewById(R.id.description_label)
    }

    override fun prepare(): Completable = Completable.create {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val subscriber = app.me.subscriber
                if (subscriber == null || subscriber.npvrLimit == 0) {
                    setRecordLimit(app.me.tenant.subscriberNPVRLimit)
                } else {
                    setRecordLimit(subscriber.npvrLimit)
                }
                // The count is fetched on the IO dispatcher and applied back on Main. By this
                // point the bar has already been drawn once, with the new limit and the old count.
                val count = withContext(Dispatchers.IO) { app.api.getDVRTaskCount(DVRTaskRequest()) }
                setRecordCount(count)
                it.onComplete()
            } catch (e: Throwable) {
                it.onError(e)
            }
        }
    }

    /** A module reload (after a record is deleted) counts the records again. */
    override fun reload() {
        prepare().subscribe({}, { delegate.showError(it) })
    }

    fun setRecordCount(value: Int) {
        recordCount = value
        updateProgressBar()
    }

    fun setRecordLimit(value: Int) {
        recordLimit = value
        updateProgressBar()
    }

    private fun updateProgressBar() {
        val locale = LocaleService.shared.getCurrentLocale(context)
        if (recordLimit <= 0) {
            setProgress(0f)
            descriptionLabel.text = locale.value("records_unlimited_storage")
        } else {
            // Example: a limit of 50 and a count of 20 leave 30, giving progress 1 - 30/50 = 0.4.
            // A count of 60 is clamped to 0 available, giving 1.0.
            var recordsAvailable = recordLimit - recordCount
            if (recordsAvailable < 0) {
                recordsAvailable = 0
            }
            setProgress(1f - recordsAvailable.toFloat() / recordLimit.toFloat())
            descriptionLabel.text = "${locale.value("records_limited_storage_you")} $recordsAvailable ${locale.value("records_limited_storage_available")}"
        }
    }

    private fun setProgress(value: Float) {
        // The two weights always sum to 1000, so 0.4 gives the used part 400 and the free part
        // 600. The label then reads 40.0%, with the decimal sign of the default locale.
        val progressWeight = (1000 * value).roundToInt()
        ViewService.changeViewWeight(progressView, progressWeight)
        ViewService.changeViewWeight(storageView, 1000 - progressWeight)
        percentLabel.text = String.format("%.1f",(100 * value)) + "%"
    }

    override fun updateViewStyle() {
        super.updateViewStyle()
        val iconView = view.findViewById<ColorImageView>(R.id.icon_view)
        iconView.setColor(style.general.activeColor())
        setBackground(R.id.progress_view, null, style.general.activeColor())
    }

    override fun canBeSelected() = false

}
