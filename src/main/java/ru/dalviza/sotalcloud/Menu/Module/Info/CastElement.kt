/*
 * Groups people by role into one text element per role, each showing a localized role label
 * followed by the comma-separated names of everyone with that role. parse builds a role-to-names
 * map, wraps each entry in a CastElement and sorts the result by getPriority. When the style is
 * applied, updateViewStyle fills the view through getNamesValue and then styles the label. A
 * custom movement method turns each tap into a character offset and logs the text under the spans
 * found there.
 */
package ru.dalviza.sotalcloud.Menu.Module.Info

import android.content.Context
import android.text.Html
import android.text.Spannable
import android.text.Spanned
import android.text.method.MovementMethod
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.TextView
import ru.dalviza.sotalcloud.Menu.Base.VisualElement
import ru.dalviza.sotalcloud.Utility.AppLog
import ru.dalviza.sotalcloud.Utility.Data.LocaleService
import ru.dalviza.sotalcloud.Utility.View.TextViewForCastElement
import ru.dalviza.sotalcloud.api.Person

/**
 * role is mutable because getNamesValue can overwrite it, and it is read with !! in getPriority
 * and getNamesValue.
 */
class CastElement private constructor(context: Context, private var role: String?, private val personList: MutableList<String>) :
    VisualElement<TextViewForCastElement>(context, TextViewForCastElement(context)) {

    companion object {
        fun parse(context: Context, personList: List<Person>): List<CastElement> {
            val dictionary = mutableMapOf<String, MutableList<String>>()

            personList.forEach {
                // mutableMapOf keeps insertion order, so roles appear in the order they first
                // occur and names keep input order; two actors and one director give two elements.
                if (!dictionary.contains(it.role)) dictionary[it.role] = mutableListOf()
                dictionary[it.role]?.add("${it.firstName} ${it.lastName}")
            }

            val elements = mutableListOf<CastElement>()
            dictionary.forEach {
                elements.add(CastElement(context, it.key, it.value))
            }

            // sortBy is stable, so roles with equal priority, such as every unrecognized role at
            // 30, keep their first-appearance order.
            elements.sortBy { it.getPriority() }

            return elements
        }
    }

    init {
        view.movementMethod = getMovementMethod()
    }

    // Lower values are shown first in the cast list
    fun getPriority(): Int {
        return when {
            // Matching ignores case, so "Actor" and "ACTOR" both give 2.
            role!!.equals("role", true) -> 1
            role!!.equals("actor", true) -> 2
            role!!.equals("guest", true) -> 3
            role!!.equals("director", true) -> 4
            role!!.equals("scenario", true) -> 5
            role!!.equals("producer", true) -> 6
            role!!.equals("presenter", true) -> 7
            role!!.equals("operator", true) -> 8
            role!!.equals("composer", true) -> 9
            role!!.equals("artist", true) -> 10
            role!!.equals("assembly", true) -> 11
            else -> 30
        }
    }

    private fun getMovementMethod(): MovementMethod {
        return object: MovementMethod {
            override fun initialize(widget: TextView, text: Spannable) {}

            override fun onTouchEvent(widget: TextView, text: Spannable, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP) {
                    val layout = view.layout
                    val x = event.x.toInt()
                    val y = event.y.toInt()
                    // The tap's y picks the line, then x picks the nearest character offset on
                    // that line.
                    val line = layout.getLineForVertical(y)
                    val offset = layout.getOffsetForHorizontal(line, x.toFloat())

                    val value = findValueByPosition(text, offset)
                    if (value != null) { AppLog.log("Click on $value") }
                }

                // Returning true consumes every touch event, not only ACTION_UP.
                return true
            }

            override fun onTrackballEvent(widget: TextView, text: Spannable, event: MotionEvent): Boolean {
                return false
            }

            override fun onKeyOther(view: TextView, text: Spannable, event: KeyEvent): Boolean {
                return false
            }

            override fun onKeyDown(widget: TextView, text: Spannable, keyCode: Int, event: KeyEvent): Boolean {
                return false
            }

            override fun canSelectArbitrarily(): Boolean {
                return false
            }

            override fun onTakeFocus(widget: TextView, text: Spannable, direction: Int) { }

            override fun onKeyUp(widget: TextView, text: Spannable, keyCode: Int, event: KeyEvent): Boolean {
                return false
            }

            override fun onGenericMotionEvent(widget: TextView, text: Spannable, event: MotionEvent): Boolean {
                return false
            }

            // Returns the text covered by all spans at the given offset
            private fun findValueByPosition(text: Spannable, offset: Int): String? {
                // Object::class.java matches spans of any type covering this character.
                val spans = text.getSpans(offset, offset + 1, Object::class.java)
                if (spans.isEmpty()) return null

                var start = 0
                var end = text.toString().length

                // Narrows to the overlap of all spans: start becomes the largest span start and
                // end the smallest span end, so spans 0..20 and 5..12 give 5..12.
                spans.forEach {
                    val newStart = text.getSpanStart(it)
                    val newEnd = text.getSpanEnd(it)
                    if (start < newStart) start = newStart
                    if (end > newEnd) end = newEnd
                }

                return text.subSequence(start, end).toString()
            }
        }
    }

    private fun getNamesValue(): Spanned {
        // Because role itself is rewritten, getPriority for this element returns 7 instead of 6
        // after the first style update.
        if (role!!.equals("producer", true)) role = "presenter"

        val value = LocaleService.shared.getCurrentLocale(context).value(role!!)

        var string = style.itemInfo.updateCastRoleValue(value)
        var namesString = ""

        personList.forEach {
            // The separator is added only before the second and later names.
            if (namesString.isNotEmpty()) namesString += ", "
            namesString += style.itemInfo.updateCastNameValue(it)
        }

        string += ": $namesString"

        // Parsing as HTML turns any markup added by the style functions into spans, which the tap
        // handler later reads.
        return Html.fromHtml(string)
    }

    override fun updateViewStyle() {
        super.updateViewStyle()
        view.apply {
            // The text is rebuilt on every style update.
            text = getNamesValue()
            style.itemInfo.updateCastLabel(this@CastElement.context, view)
        }
    }
}
