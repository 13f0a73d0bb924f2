/*
 * Turns a flat map of style keys to raw values into typed accessors for each screen area: pixel
 * sizes, colors, text styling, drawables and shadow options. StyleService builds one StyleGroup
 * over the map and one ColorScheme from five general color keys, then hands both to every section
 * object, so all sections read the same values. Sections either return numbers scaled by
 * StyleGroup.getSize, build a Drawable, or fill a TextInfo and pass it to StyleGroup.updateLabel
 * to style a TextView. The companion holds the app-wide shared instance loaded from a plist
 * resource. It also loads a spreadsheet-shaped table of named styles, split into one key-value map
 * per style and selected by index.
 */
package ru.dalviza.sotalcloud.Utility.Style

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

import androidx.annotation.ColorInt

import com.google.gson.Gson

import ru.dalviza.sotalcloud.AppDecisionConfig
import ru.dalviza.sotalcloud.Utility.Data.DataManager
import ru.dalviza.sotalcloud.Utility.Data.Date.DateService
import ru.dalviza.sotalcloud.Utility.Data.Inset
import ru.dalviza.sotalcloud.Utility.Data.JSON
import ru.dalviza.sotalcloud.Utility.Data.Size
import ru.dalviza.sotalcloud.Utility.Device
import ru.dalviza.sotalcloud.Utility.FilesUtility
import ru.dalviza.sotalcloud.Utility.Shadow.ShadowOption

/**
 * Immutable view over one style map; every section field is assigned once in init and none of them
 * is ever replaced, so a different style means building a new StyleService through change or the
 * companion.
 */
class StyleService constructor(private val valueList: Map<String, Any>) {
    val general: General
    val topBar: TopBar
    val mainMenu: MainMenu
    val block: Block
    val grid: Grid
    val stripe: Stripe
    val movie: Movie
    val series: Series
    val channel: Channel
    val program: Program
    val record: Record
    val myTV: MyTV
    val movieCollection: MovieCollection
    val showcase: Showcase
    val banner: Banner
    val itemInfo: ItemInfo
    val epg: EPG

    /**
     * Construction order matters: the StyleGroup must exist before ColorScheme.create reads its
     * five gen_* colors. Both must exist before any section is built, because each section keeps
     * references to them rather than copying values.
     */
    init {
        val styleGroup = StyleGroup(valueList)
        // Colors are resolved once here, so every section that takes colors shares these five
        // values; changing a gen_*_color key needs a new StyleService to take effect.
        val colors = ColorScheme.create(styleGroup)
        this.general = General(styleGroup, colors)
        this.topBar = TopBar(styleGroup, colors)
        this.mainMenu = MainMenu(styleGroup, colors)
        this.block = Block(styleGroup, colors)
        // Grid and Stripe receive only the group because they expose nothing but scaled margins
        // and never touch colors.
        this.grid = Grid(styleGroup)
        this.stripe = Stripe(styleGroup)
        this.movie = Movie(styleGroup, colors)
        this.series = Series(styleGroup, colors)
        this.channel = Channel(styleGroup, colors)
        this.program = Program(styleGroup, colors)
        this.record = Record(styleGroup, colors)
        this.myTV = MyTV(styleGroup, colors)
        this.movieCollection = MovieCollection(styleGroup, colors)
        this.showcase = Showcase(styleGroup, colors)
        this.banner = Banner(styleGroup, colors)
        this.itemInfo = ItemInfo(styleGroup, colors)
        this.epg = EPG(styleGroup, colors)
    }

    /**
     * Returns a new service instead of editing this one: the receiver keeps its old values, so
     * callers must keep the returned instance, for example by reassigning shared.
     */
    fun change(key: String, value: Any): StyleService {
        // Copying into a fresh HashMap leaves the original map, and so any other service built on
        // it, untouched. For example, change("gen_bg_color", "000000") affects only the returned
        // service.
        val map = HashMap<String, Any>(this.valueList)
        map[key] = value
        return StyleService(map)
    }

    /**
     * Applies many overrides at once; on a key present in both maps the value from info wins, and
     * keys absent from info keep their current values.
     */
    fun change(info: Map<String, Any>): StyleService {
        val map = HashMap<String, Any>(this.valueList)
        for (key in info.keys) {
            // Every value in info is non-null by its Map<String, Any> type, so the lookup by an
            // existing key always yields a value here.
            map[key] = info[key]!!
        }
        return StyleService(map)
    }

    /**
     * Gives the login view a background that is only an outline drawn in the general border color,
     * with no fill.
     */
    fun customizeFrameForLogin(viewForApplyFrame: View) {
        viewForApplyFrame.background = createFrame(this,
            general.primaryBorderColor()
        )
    }

    /**
     * Replaces the seek bar's progress drawable with the two-layer track built from the general
     * text and active colors.
     */
    fun customizeMiniEpgItemProgressSeekBar(programProgressSeekBar: SeekBar) {
        programProgressSeekBar.progressDrawable = createProgressDrawable(this)
    }

    /**
     * Styles both the spinner's parent frame and the spinner itself; the dropdown popup gets a
     * frame filled with the general background color so its items sit on that color rather than on
     * the platform default.
     */
    fun customizeLanguageSpinner(spinnerView: Spinner, spinnerParent: View) {
        spinnerParent.background = createFrame(this,
            general.primaryBorderColor()
        )
        // SRC_ATOP keeps the existing background's shape and alpha and paints the border color
        // over it, so the spinner's own arrow and outline take that color.
        spinnerView.background.setColorFilter(this.general.primaryBorderColor(), PorterDuff.Mode.SRC_ATOP)
        spinnerView.setPopupBackgroundDrawable(createFilledFrame(this,
            general.primaryBorderColor(),
            general.backgroundColor()
        ))
    }

    /**
     * Builds a new service from a JSON object of overrides. Each key is stored as a String when
     * one can be read, otherwise as an Int, so StyleGroup later converts either form.
     */
    fun change(info: JSON): StyleService {
        val map = HashMap<String, Any>(this.valueList)
        for (key in info.keyList()) {
            // A string read is tried first; only when it yields null does the key fall back to an
            // integer read.
            var value = info.getString(key, null)

            if (value != null) {
                map[key] = value
            } else {
                // With 0 as the fallback, a key whose value is neither readable as a string nor as
                // an int is stored as 0, which getSize turns into 0 pixels and getColor into a
                // fully transparent color.
                val intVal = info.getInt(key, 0)
                map[key] = intVal
            }
        }

        return StyleService(map)
    }

    /**
     * General-purpose colors and label styles shared across screens; its color getters simply
     * expose the ColorScheme fields under role names.
     */
    class General {
        private val group: StyleGroup
        private val colors: ColorScheme

        constructor(group: StyleGroup, colors: ColorScheme) {
            this.group = group
            this.colors = colors
        }

        @ColorInt
        fun primaryBorderColor(): Int {
            return colors.borderColor
        }

        @ColorInt
        fun primaryTextColor(): Int {
            return colors.primaryTextColor
        }

        @ColorInt
        fun secondaryTextColor(): Int {
            return colors.secondaryTextColor
        }

        @ColorInt
        fun activeColor(): Int {
            return colors.activeColor
        }

        @ColorInt
        fun backgroundColor(): Int {
            return colors.backgroundColor
        }

        /**
         * Returns null when the key is missing, not a String, or set to "none" or "null" in any
         * case, so callers can treat null as no image.
         */
        fun backgroundImage(): String? {
            return group.getString("gen_bg_image")
        }

        fun backgroundImageMode(): String? {
            return group.getString("gen_bg_mode")
        }

        /**
         * Item titles use the gen_ititle_* weight and size with the fixed "regular" style, so
         * neither underline nor uppercase nor a style change is applied.
         */
        fun updateItemLabel(context: Context, label: TextView) {
            val info = TextInfo(
                group.getString("gen_font_family"),
                group.getString("gen_ititle_fweight"),
                "regular",
                group.getInt("gen_ititle_fsize"),
                this.colors.primaryTextColor
            )
            group.updateLabel(context, label, info)
        }

        fun updateHeaderLabel(context: Context, label: TextView) {
            val info = TextInfo(
                group.getString("gen_font_family"),
                group.getString("gen_header_fweight"),
                "regular",
                group.getInt("gen_header_fsize"),
                this.colors.primaryTextColor
            )
            group.updateLabel(context, label, info)
        }

        /**
         * Uses the subtitle weight and size but still the primary text color, unlike Cover and
         * Showcase subtitles, which use the secondary color.
         */
        fun updateItemSubtitleLabel(context: Context, label: TextView) {
            val info = TextInfo(
                group.getString("gen_font_family"),
                group.getString("gen_isubtitle_fweight"),
                "regular",
                group.getInt("gen_isubtitle_fsize"),
                this.colors.primaryTextColor
            )
            group.updateLabel(context, label, info)
        }

        /**
         * Alias of activeColor, so it follows gen_active_color.
         */
        fun narRegistrationActionColor(): Int {
            return activeColor()
        }

        /**
         * Alias of primaryTextColor, so it follows gen_primary_text_color.
         */
        fun narRegistrationErrorColor(): Int {
            return primaryTextColor()
        }
    }

    /**
     * Top bar dimensions and label styles; the bar background shares the general background color,
     * not a key of its own.
     */
    class TopBar {
        private val group: StyleGroup
        private val colors: ColorScheme

        constructor(group: StyleGroup, colors: ColorScheme) {
            this.group = group
            this.colors = colors
        }

        /**
         * Returned in pixels: the raw value is multiplied by the device scale and rounded, so a
         * raw 56 at scale 2.0 gives 112.
         */
        fun height(): Int {
            return group.getSize("tb_height")
        }

        fun backgroundImage(): String? {
            return group.getString("tb_bg_image")
        }

        @ColorInt
        fun backgroundColor(): Int {
            return this.colors.backgroundColor
        }

        fun leftPadding(): Int {
            return group.getSize("tb_padding_left")
        }

        fun rightPadding(): Int {
            return group.getSize("tb_padding_right")
        }

        /**
         * Button labels take their own font family key, tb_action_ffamily, instead of the general
         * family; if that key is missing the typeface is left as it was.
         */
        fun updateButtonLabel(context: Context, label: TextView) {
            val info = TextInfo(
                group.getString("tb_action_ffamily"),
                group.getString("tb_action_fweight"),
                "regular",
                group.getInt("tb_action_fsize"),
                this.colors.primaryTextColor
            )
            group.updateLabel(context, label, info)
        }

        fun updateTitleLabel(context: Context, label: TextView) {
            val info = TextInfo(
                group.getString("tb_title_ffamily"),
                group.getString("tb_title_fweight"),
                "regular",
                group.getInt("tb_title_fsize"),
                this.colors.primaryTextColor
            )
            group.updateLabel(context, label, info)
        }
    }

    /**
     * Main menu button geometry, title styles for the normal and highlighted states, and the two
     * button backgrounds.
     */
    class MainMenu {
        private val group: StyleGroup
        private val colors: ColorScheme

        constructor(group: StyleGroup, colors: ColorScheme) {
            this.group = group
            this.colors = colors
        }

        fun buttonBottomMargin(): Int {
            return group.getSize("menu_btn_margin_bottom")
        }

        fun buttonRightMargin(): Int {
            return group.getSize("menu_btn_margin_right")
        }

        /**
         * The Rect carries four paddings rather than a rectangle: left, top, right and bottom map
         * to the Rect's fields of the same names, all already scaled to pixels.
         */
        fun buttonPadding(): Rect {
            return Rect(
                group.getSize("menu_btn_padding_left"),
                group.getSize("menu_btn_padding_top"),
                group.getSize("menu_btn_padding_right"),
                group.getSize("menu_btn_padding_bottom")
            )
        }

        fun buttonIconSize(): Size {
            val width =
                group.getSize("menu_btn_icon_width")
            val height =
                group.getSize("menu_btn_icon_height")

            return Size(width, height)
        }

        fun titleTopMargin(): Int {
            return group.getSize("menu_btn_title_margin_top")
        }

        fun titleLeftMargin(): Int {
            return group.getSize("menu_btn_title_margin_left")
        }

        fun updateButtonTitle(context: Context, label: TextView) {
            val info = TextInfo(
                group.getString("gen_font_family"),
                group.getString("menu_btn_title_fweight"),
                group.getString("menu_btn_title_fstyle"),
                group.getInt("menu_btn_title_fsize"),
                this.colors.primaryTextColor
            )
            group.updateLabel(context, label, info)
        }

        /**
         * Highlighted titles share the normal font size but use their own weight and style keys
         * and the active color instead of the primary text color.
         */
        fun updateHighlightButtonTitle(context: Context, label: TextView) {
            val info = TextInfo(
                group.getString("gen_font_family"),
                group.getString("menu_btn_title_hfweight"),
                group.getString("menu_btn_title_hfstyle"),
                group.getInt("menu_btn_title_fsize"),
                this.colors.activeColor
            )
            group.updateLabel(context, label, info)
        }

        fun titleUnderlineThickness(): Int {
            return group.getSize("menu_btn_title_uline_thickness")
        }

        @ColorInt
        fun titleUnderlineColor(): Int {
            return this.colors.activeColor
        }

        /**
         * Builds a fresh rounded background with fill, corner radius and border, so each button
         * can own its drawable without sharing state.
         */
        fun buttonBorder(): Drawable {
            val gradientDrawable = GradientDrawable()
            gradientDrawable.setColor(group.getColor("menu_btn_bgcolor"))
            // The corner radius comes from getInt and is not passed through the device scale,
            // unlike the border thickness on the next line, which goes through getSize.
            gradientDrawable.cornerRadius = group.getInt("menu_btn_cradius")!!.toFloat()
            gradientDrawable.setStroke(group.getSize("menu_btn_border_thickness"),
                group.getColor("menu_btn_border_color"))
            return gradientDrawable
        }

        /**
         * Same shape as buttonBorder but every color and the border thickness come from the
         * h-prefixed keys; the corner radius key is shared, so both states keep the same outline
         * shape.
         */
        fun buttonHighlightBorder(): Drawable {
            val gradientDrawable = GradientDrawable()
            gradientDrawable.setColor(group.getColor("menu_btn_hbgcolor"))
            gradientDrawable.cornerRadius = group.getInt("menu_btn_cradius")!!.toFloat()
            gradientDrawable.setStroke(group.getSize("menu_btn_hborder_thickness"),
                group.getColor("menu_btn_hborder_color"))
            return gradientDrawable
        }
    }

    /**
     * Content block layout: block margins, header height, header title and action label styles,
     * the action background and header background images.
     */
    class Block {
        private val group: StyleGroup
        private val colors: ColorScheme

        constructor(group: StyleGroup, colors: ColorScheme) {
            this.group = group
            this.colors = colors
        }

        fun topMargin(): Int {
            return group.getSize("cb_margin_top")
        }

        fun bottomMargin(): Int {
            return group.getSize("cb_margin_bottom")
        }

        /**
         * The horizontal margins read the ca_padding_* keys also used by Showcase, Banner and
         * ItemInfo, so changing them moves all those areas together.
         */
        fun leftMargin(): Int {
            return group.getSize("ca_padding_left")
        }

        fun rightMargin(): Int {
            return group.getSize("ca_padding_right")
        }

        fun height(): Int {
            return group.getSize("cbt_height")
        }

        /**
         * The title styling reads st_* keys while the block margins read cb_* keys.
         */
        fun updateTitle(context: Context, label: TextView) {
            val info = TextInfo(
                group.getString("gen_font_family"),
                group.getString("st_title_fweight"),
                group.getString("st_title_fstyle"),
                group.getInt("st_title_fsize"),
                this.colors.primaryTextColor
            )
            group.updateLabel(context, label, info)
        }

        fun updateActionLabel(context: Context, label: TextView) {
            val info = TextInfo(
                group.getString("gen_font_family"),
                group.getString("st_action_fweight"),
                group.getString("st_action_fstyle"),
                group.getInt("st_action_fsize"),
                this.colors.activeColor
            )
            group.updateLabel(context, label, info)
        }

        /**
         * Rounded fill for the action label with no visible border.
         */
        fun actionDrawable(): Drawable {
            val gradientDrawable = GradientDrawable()
            gradientDrawable.setColor(group.getColor("st_action_bg_color"))
            gradientDrawable.cornerRadius = group.getInt("st_action_corner_radius")!!.toFloat()
            // A stroke of width 0 draws no outline, so only the fill and corner radius show.
            gradientDrawable.setStroke(0, 0)
            return gradientDrawable
        }

        fun titleTopMargin(): Int {
            return group.getSize("st_margin_top")
        }

        fun titleBottomMargin(): Int {
            return group.getSize("st_margin_bottom")
        }

        @ColorInt
        fun backgroundColor(): Int {
            return this.colors.backgroundColor
        }

        fun backgroundImage(): String? {
            return group.getString("st_bg_image")
        }

        fun titleBackgroundImage(): String? {
            return group.getString("st_title_bg_image")
        }

        fun titleUnderlineThickness(): Int {
            return group.getSize("st_title_underline_thickness")
        }

        @ColorInt
        fun titleUnderlineColor(): Int {
            return this.colors.activeColor
        }
    }

    /**
     * Vertical margins around a grid, in pixels.
     */
    class Grid {
        private val group: StyleGroup

        constructor(group: StyleGroup) {
            this.group = group
        }

        fun topMargin(): Int {
            return group.getSize("cgrid_margin_top")
        }

        fun bottomMargin(): Int {
            return group.getSize("cgrid_margin_bottom")
        }
    }

    /**
     * Vertical margins around a stripe, in pixels.
     */
    class Stripe {
        private val group: StyleGroup

        constructor(group: StyleGroup) {
            this.group = group
        }

        fun topMargin(): Int {
            return group.getSize("cstripe_margin_top")
        }

        fun bottomMargin(): Int {
            return group.getSize("cstripe_margin_bottom")
        }
    }

    /**
     * Movie cover: its image size and outer margins come from mc_* keys, while title, subtitle,
     * favorite, lock and progress styling are inherited from Cover.
     */
    class Movie: Cover {
        private val group: StyleGroup

        fun imageSize(): Size {
            val width =
                group.getSize("mc_image_width")
            val height =
                group.getSize("mc_image_height")

            return Size(width, height)
        }

        fun rightMargin(): Int {
            return group.getSize("mc_margin_right")
        }

        fun bottomMargin(): Int {
            return group.getSize("mc_margin_bottom")
        }

        /**
         * The same group is passed to Cover and also kept here, because Cover's copy is private
         * and the mc_* getters need their own reference.
         */
        constructor(group: StyleGroup, colors: ColorScheme) : super(group, colors) {
            this.group = group
        }
    }

    /**
     * Season bar of a series screen: bar margins and spacing, season title and info labels, and
     * the marker drawn under a season.
     */
    class Series {
        private val group: StyleGroup
        private val colors: ColorScheme

        constructor(group: StyleGroup, colors: ColorScheme) {
            this.group = group
            this.colors = colors
        }

        fun seasonBarTopMargin(): Int {
            return group.getSize("epbr_sb_margin_top")
        }

        fun seasonBarBottomMargin(): Int {
            return group.getSize("epbr_sb_margin_bottom")
        }

        fun seasonBarSpacing(): Int {
            return group.getSize("epbr_sb_spacing")
        }

        fun updateSeasonTitleLabel(context: Context, label: TextView) {
            val info = TextInfo(
                group.getString("gen_font_family"),
                group.getString("epbr_stitle_fweight"),
                group.getString("epbr_stitle_fstyle"),
                group.getInt("epbr_stitle_fsize"),
                this.colors.primaryTextColor
            )
            group.updateLabel(context, label, info)
        }

        fun updateSeasonInfoLabel(context: Context, label: TextView) {
            val info = TextInfo(
                group.getString("gen_font_family"),
                group.getString("epbr_sinfo_fweight"),
                group.getString("epbr_sinfo_fstyle"),
                group.getInt("epbr_sinfo_fsize"),
                this.colors.primaryTextColor
            )
            group.updateLabel(context, label, info)
        }

        @ColorInt
        fun seasonMarkerColor(): Int {
            return this.colors.activeColor
        }

        fun seasonMarkerThickness(): Int {
            return group.getSize("epbr_slabel_bthickness")
        }

        /**
         * Width and height are read independently, so a season label need not be square.
         */
        fun itemSize(): Size {
            val width: Int = group.getSize("epbr_slabel_width")
            val height: Int = group.getSize("epbr_slabel_height")
            return Size(width, height)
        }

        fun titleTopMargin(): Int {
            return group.getSize("epbr_stitle_margin_top")
        }

        fun infoTopMargin(): Int {
            return group.getSize("epbr_sinfo_margin_top")
        }
    }

    /**
     * Program cover: own image and channel logo sizes plus a border, with every Cover text style
     * inherited.
     */
    class Program: Cover {
        private val group: StyleGroup
        private val colors: ColorScheme

        constructor(group: StyleGroup, colors: ColorScheme) : super(group, colors) {
            this.group = group
            this.colors = colors
        }

        fun imageSize(): Size {
            return Size(
                group.getSize("tvsc_image_width"),
                group.getSize("tvsc_image_height")
            )
        }

        /**
         * Margins come from the shared icover_* keys rather than program-specific ones, so they
         * also change whenever those general cover margins change.
         */
        fun rightMargin(): Int {
            return group.getSize("icover_margin_right")
        }

        fun bottomMargin(): Int {
            return group.getSize("icover_margin_bottom")
        }

        fun channelLogoSize(): Size {
            return Size(
                group.getSize("tvsc_logo_width"),
                group.getSize("tvsc_logo_height")
            )
        }

        fun channelLogoTopMargin(): Int {
            return group.getSize("tvsc_logo_margin_top")
        }

        fun channelLogoLeftMargin(): Int {
            return group.getSize("tvsc_logo_margin_left")
        }

        /**
         * Only a stroke is set on this GradientDrawable, so the drawable shows just the outline in
         * the active color.
         */
        fun borderBackground(): Drawable {
            val gradientDrawable = GradientDrawable()
            // The stroke width 2 is used as raw pixels without the device scale.
            gradientDrawable.setStroke(2, this.colors.activeColor)
            return gradientDrawable
        }
    }

    /**
     * Recording cover: record mode label, a dated divider marker and its label, on top of the
     * Cover styles.
     */
    class Record: Cover {
        private val group: StyleGroup
        private val colors: ColorScheme

        constructor(group: StyleGroup, colors: ColorScheme) : super(group, colors) {
            this.group = group
            this.colors = colors
        }

        fun recordModeTopMargin(): Int {
            return group.getSize("rg_rmode_margin_top")
        }

        fun recordModeLeftMargin(): Int {
            return group.getSize("rg_rmode_margin_left")
        }

        /**
         * The record mode label is always drawn in the active color, whatever the general text
         * colors are.
         */
        fun updateRecordModeLabel(context: Context, label: TextView) {
            val info = TextInfo(
                group.getString("gen_font_family"),
                group.getString("rg_rmode_fweight"),
                group.getString("rg_rmode_fstyle"),
                group.getInt("rg_rmode_fsize"),
                this.colors.activeColor
            )
            group.updateLabel(context, label, info)
        }

        fun markerTopPadding(): Int {
            return group.getSize("rg_divider_padding_top")
        }

        fun markerBottomPadding(): Int {
            return group.getSize("rg_divider_padding_bottom")
        }

        fun markerLeftMargin(): Int {
            return group.getSize("rg_divider_margin_left")
        }

        /**
         * Width and thickness of the divider marker are separate keys, so the marker can be a long
         * thin line or a short thick bar.
         */
        fun markerWidth(): Int {
            return group.getSize("rg_divider_width")
        }

        fun markerThickness(): Int {
            return group.getSize("rg_divider_bthickness")
        }

        @ColorInt
        fun markerColor(): Int {
            return this.colors.activeColor
        }

        fun markerLabelLeftMargin(): Int {
            return group.getSize("rg_date_label_margin_left")
        }

        /**
         * Date labels beside the marker share the active color with the marker itself.
         */
        fun updateMarkerLabel(context: Context, label: TextView) {
            val info = TextInfo(
                group.getString("gen_font_family"),
                group.getString("rg_date_label_fweight"),
                group.getString("rg_date_label_fstyle"),
                group.getInt("rg_date_label_fsize"),
                this.colors.activeColor
            )
            group.updateLabel(context, label, info)
        }
    }

    /**
     * My TV listing: listing margins, a square channel logo and the listing label, on top of the
     * Cover styles.
     */
    class MyTV: Cover {
        private val group: StyleGroup
        private val colors: ColorScheme

        constructor(group: StyleGroup, colors: ColorScheme) : super(group, colors) {
            this.group = group
            this.colors = colors
        }

        fun listingTopMargin(): Int {
            return group.getSize("mytv_lw_margin_top")
        }

        fun listingBottomMargin(): Int {
            return group.getSize("mytv_lw_margin_bottom")
        }

        /**
         * A single key sizes both sides, so the logo is always square.
         */
        fun imageSize(): Size {
            val size: Int = group.getSize("mytv_lw_tvch_logo_size")
            return Size(size, size)
        }

        fun updateListingLabel(context: Context, label: TextView) {
            val info = TextInfo(
                group.getString("gen_font_family"),
                group.getString("mytv_lw_fweight"),
                group.getString("mytv_lw_fstyle"),
                group.getInt("mytv_lw_fsize"),
                this.colors.primaryTextColor
            )
            group.updateLabel(context, label, info)
        }

        /**
         * Reads the same key as listingBottomMargin, so the listing and each of its items always
         * get the same bottom margin.
         */
        fun listingItemBottomMargin(): Int {
            return group.getSize("mytv_lw_margin_bottom")
        }

        fun listingItemInnerMargin(): Int {
            return group.getSize("mytv_lw_list_margin_left")
        }
    }

    /**
     * Movie collection cover with its own image size, corner radius, shadows, paddings and a title
     * style that replaces the Cover one.
     */
    class MovieCollection: Cover {
        private val group: StyleGroup
        private val colors: ColorScheme

        constructor(group: StyleGroup, colors: ColorScheme) : super(group, colors) {
            this.group = group
            this.colors = colors
        }

        fun imageSize(): Size {
            return Size(
                group.getSize("ccol_image_width"),
                group.getSize("ccol_image_height")
            )
        }

        /**
         * The radius comes from getInt and is not scaled to the device, unlike the paddings and
         * margins of this class.
         */
        fun cornerRadius(): Int {
            return group.getInt("ccol_cradius")!!
        }

        /**
         * The raw string goes to ShadowOption.parseOption as is; "none", "null" or a missing key
         * reach it as null.
         */
        fun shadow(): ShadowOption? {
            val shadowStr = group.getString("ccol_shadow")
            return ShadowOption.parseOption(shadowStr)
        }

        fun topPadding(): Int {
            return group.getSize("ccol_padding_top")
        }

        fun bottomPadding(): Int {
            return group.getSize("ccol_padding_bottom")
        }

        fun rightMargin(): Int {
            return group.getSize("ccol_margin_right")
        }

        fun bottomMargin(): Int {
            return group.getSize("ccol_margin_bottom")
        }

        /**
         * Overrides Cover.updateTitleLabel, so a caller holding this object as a Cover still gets
         * the ccol_* weight and size instead of the general item title ones.
         */
        override fun updateTitleLabel(context: Context, label: TextView) {
            val info = TextInfo(
                group.getString("gen_font_family"),
                group.getString("ccol_fweight"),
                "regular",
                group.getInt("ccol_fsize"),
                this.colors.primaryTextColor
            )
            group.updateLabel(context, label, info)
        }

        /**
         * Shadow for the title text, read from its own key separate from the cover shadow.
         */
        fun titleShadow(): ShadowOption? {
            val shadowStr = group.getString("ccol_fshadow")
            return ShadowOption.parseOption(shadowStr)
        }
    }

    /**
     * Channel cover: image size, image shadow, paddings and margins from tvchc_* keys, text styles
     * from Cover.
     */
    class Channel: Cover {
        private val group: StyleGroup
        private val colors: ColorScheme

        constructor(group: StyleGroup, colors: ColorScheme) : super(group, colors) {
            this.group = group
            this.colors = colors
        }

        fun imageSize(): Size {
            return Size(
                group.getSize("tvchc_image_width"),
                group.getSize("tvchc_image_height")
            )
        }

        /**
         * As with the other shadow getters, the raw string is handed to ShadowOption.parseOption,
         * which is also reached with null.
         */
        fun imageShadow(): ShadowOption? {
            val shadowStr = group.getString("tvchc_shadow")
            return ShadowOption.parseOption(shadowStr)
        }

        fun topPadding(): Int {
            return group.getSize("tvchc_padding_top")
        }

        fun bottomPadding(): Int {
            return group.getSize("tvchc_padding_bottom")
        }

        fun rightMargin(): Int {
            return group.getSize("tvchc_margin_right")
        }

        fun bottomMargin(): Int {
            return group.getSize("tvchc_margin_bottom")
        }
    }

    /**
     * Base for the cover sections. Everything here reads shared icover_* and gen_* keys, so all
     * subclasses get the same title spacing, favorite and lock icons and progress bar unless they
     * override a method.
     */
    open class Cover {
        private val group: StyleGroup
        private val colors: ColorScheme

        constructor(group: StyleGroup, colors: ColorScheme) {
            this.group = group
            this.colors = colors
        }

        fun titleTopMargin(): Int {
            return group.getSize("icover_title_margin_top")
        }

        fun subtitleTopMargin(): Int {
            return group.getSize("icover_subtitle_margin_top")
        }

        fun subtitleBottomMargin(): Int {
            return group.getSize("icover_subtitle_margin_bottom")
        }

        /**
         * Icon names come back as plain strings, null when unset or "none".
         */
        fun iconFavorite(): String? {
            return group.getString("icover_favorite_img")
        }

        fun favoriteTopMargin(): Int {
            return group.getSize("icover_favorite_margin_top")
        }

        fun favoriteRightMargin(): Int {
            return group.getSize("icover_favorite_margin_right")
        }

        fun iconLock(): String? {
            return group.getString("icover_lock_icon")
        }

        fun progressBarBottomMargin(): Int {
            return group.getSize("icover_progress_bottom_margin")
        }

        fun progressBarHeight(): Int {
            return group.getSize("icover_progress_height")
        }

        /**
         * The progress label uses its own family key, so a label can have a face different from
         * the other cover texts.
         */
        fun updateProgressLabel(context: Context, label: TextView) {
            val info = TextInfo(
                group.getString("icover_progress_ffamily"),
                group.getString("icover_progress_fweight"),
                "regular",
                group.getInt("icover_progress_fsize"),
                this.colors.primaryTextColor
            )
            label.visibility = if (info.fontSize == null) View.GONE else View.VISIBLE
            group.updateLabel(context, label, info)
        }

        @ColorInt
        fun progressBarBackgroundColor(): Int {
            return this.colors.backgroundColor
        }

        @ColorInt
        fun progressBarColor(): Int {
            return this.colors.activeColor
        }

        /**
         * Open so a subclass can use its own keys; MovieCollection overrides it.
         */
        open fun updateTitleLabel(context: Context, label: TextView) {
            val info = TextInfo(
                group.getString("gen_font_family"),
                group.getString("gen_ititle_fweight"),
                "regular",
                group.getInt("gen_ititle_fsize"),
                this.colors.primaryTextColor
            )
            group.updateLabel(context, label, info)
        }

        /**
         * Subtitles use the secondary text color to set them apart from titles in the primary
         * color.
         */
        fun updateSubtitleLabel(context: Context, label: TextView) {
            val info = TextInfo(
                group.getString("gen_font_family"),
                group.getString("gen_isubtitle_fweight"),
                "regular",
                group.getInt("gen_isubtitle_fsize"),
                this.colors.secondaryTextColor
            )
            group.updateLabel(context, label, info)
        }
    }

    /**
     * Showcase row of banners: row margins, spacing between banners, banner size and the
     * description bar with its texts.
     */
    class Showcase {
        private val group: StyleGroup
        private val colors: ColorScheme

        constructor(group: StyleGroup, colors: ColorScheme) {
            this.group = group
            this.colors = colors
        }

        fun topMargin(): Int {
            return group.getSize("shwc_margin_top")
        }

        fun bottomMargin(): Int {
            return group.getSize("shwc_margin_bottom")
        }

        fun bannerSpace(): Int {
            return group.getSize("shwc_spacing")
        }

        fun bannerTopMargin(): Int {
            return group.getSize("shwc_ban_margin_top")
        }

        fun bannerBottomMargin(): Int {
            return group.getSize("shwc_ban_margin_bottom")
        }

        fun bannerSize(): Size {
            return Size(
                group.getSize("shwc_ban_width"),
                group.getSize("shwc_ban_height")
            )
        }

        fun updateTitleLabel(context: Context, label: TextView) {
            val info = TextInfo(
                group.getString("gen_font_family"),
                group.getString("gen_ititle_fweight"),
                "regular",
                group.getInt("gen_ititle_fsize"),
                this.colors.primaryTextColor
            )
            group.updateLabel(context, label, info)
        }

        fun updateSubtitleLabel(context: Context, label: TextView) {
            val info = TextInfo(
                group.getString("gen_font_family"),
                group.getString("gen_isubtitle_fweight"),
                "regular",
                group.getInt("gen_isubtitle_fsize"),
                this.colors.secondaryTextColor
            )
            group.updateLabel(context, label, info)
        }

        fun descriptionBarHeight(): Int {
            return group.getSize("ban_desc_height")
        }

        /**
         * The description bar's left padding is the shared ca_padding_left value, which lines it
         * up with the Block margins.
         */
        fun descriptionBarLeftPadding(): Int {
            return group.getSize("ca_padding_left")
        }

        @ColorInt
        fun descriptionBarBackgroundColor(): Int {
            return this.colors.backgroundColor
        }

        /**
         * One key sizes both sides, so here the logo is square, unlike Banner.channelLogoSize,
         * which has its own height key.
         */
        fun channelLogoSize(): Size {
            val width: Int = group.getSize("ban_tvc_logo_width")
            return Size(width, width)
        }

        fun titleTopMargin(): Int {
            return group.getSize("banner_title_margin_top")
        }

        fun subtitleTopMargin(): Int {
            return group.getSize("banner_subtitle_margin_top")
        }

        fun subtitleBottomMargin(): Int {
            return group.getSize("banner_subtitle_margin_bottom")
        }
    }

    /**
     * Single banner: margins, image height, description bar, channel logo and title texts with
     * banner-specific font sizes.
     */
    class Banner {
        private val group: StyleGroup
        private val colors: ColorScheme

        constructor(group: StyleGroup, colors: ColorScheme) {
            this.group = group
            this.colors = colors
        }

        fun topMargin(): Int {
            return group.getSize("ban_margin_top")
        }

        fun bottomMargin(): Int {
            return group.getSize("ban_margin_bottom")
        }

        /**
         * A raw height of 0, which includes a missing key, means the banner sizes itself to its
         * content.
         */
        fun height(): Int {
            val height: Int = group.getSize("ban_image_height")
            // Zero is checked after scaling; since 0 times any scale rounds to 0, only a raw 0
            // reaches this branch.
            if (height == 0) {
                return ViewGroup.LayoutParams.WRAP_CONTENT
            }
            return height
        }

        fun descriptionBarHeight(): Int {
            return group.getSize("ban_desc_height")
        }

        fun descriptionBarLeftPadding(): Int {
            return group.getSize("ca_padding_left")
        }

        @ColorInt
        fun descriptionBarBackgroundColor(): Int {
            return this.colors.backgroundColor
        }

        /**
         * Unlike the square Showcase logo, width and height come from separate keys here.
         */
        fun channelLogoSize(): Size {
            return Size(
                group.getSize("ban_tvc_logo_width"),
                group.getSize("ban_tvc_logo_height")
            )
        }

        /**
         * Weight comes from the general item title key but size from banner_title_fsize, so banner
         * titles can differ in size only.
         */
        fun updateTitleLabel(context: Context, label: TextView) {
            val info = TextInfo(
                group.getString("gen_font_family"),
                group.getString("gen_ititle_fweight"),
                "regular",
                group.getInt("banner_title_fsize"),
                this.colors.primaryTextColor
            )
            group.updateLabel(context, label, info)
        }

        fun updateSubtitleLabel(context: Context, label: TextView) {
            val info = TextInfo(
                group.getString("gen_font_family"),
                group.getString("gen_isubtitle_fweight"),
                "regular",
                group.getInt("banner_subtitle_fsize"),
                this.colors.secondaryTextColor
            )
            group.updateLabel(context, label, info)
        }

        fun titleTopMargin(): Int {
            return group.getSize("banner_title_margin_top")
        }

        fun subtitleTopMargin(): Int {
            return group.getSize("banner_subtitle_margin_top")
        }

        fun subtitleBottomMargin(): Int {
            return group.getSize("banner_subtitle_margin_bottom")
        }
    }

    /**
     * Item detail screen: banner, purchase bar, title, rating, type, tags, trailers, description,
     * cast and control buttons.
     */
    class ItemInfo {
        private val group: StyleGroup
        private val colors: ColorScheme

        constructor(group: StyleGroup, colors: ColorScheme) {
            this.group = group
            this.colors = colors
        }

        fun topMargin(): Int {
            return group.getSize("iinfo_top_margin")
        }

        fun bottomMargin(): Int {
            return group.getSize("iinfo_bottom_margin")
        }

        fun infoLeftMargin(): Int {
            return group.getSize("iinfo_info_margin_left")
        }

        fun infoTopMargin(): Int {
            return group.getSize("iinfo_info_margin_top")
        }

        /**
         * Computes the banner size, filling in a missing width or height from the screen and a
         * 16:9 ratio.
         */
        fun itemBannerSize(): Size {
            var width: Int = group.getSize("iinfo_banner_width")
            if (width == 0) {
                // With no width set, the banner spans the screen minus both side paddings, split
                // over two columns on anything but a phone. Example: a 1080 px screen with 40 px
                // paddings gives 1000 on a phone and 500 otherwise.
                width = (Device.getWidth() -
                        group.getSize("ca_padding_left") -
                        group.getSize("ca_padding_right")) / (if (Device.getType() === Device.Type.Phone) 1 else 2)
            }

            var height: Int = group.getSize("iinfo_banner_height")
            if (height == 0) {
                // Integer arithmetic rounds down: a width of 1000 gives a height of 562, and 500
                // gives 281.
                height = width * 9 / 16
            }

            return Size(width, height)
        }

        /**
         * The play icon is square, sized from one key.
         */
        fun itemPlayIconSize(): Size {
            val size: Int = group.getSize("iinfo_banner_play_size")
            return Size(size, size)
        }

        fun purchaseButtonPadding(): Int {
            return group.getSize("iinfo_purchase_padding")
        }

        fun purchaseButtonRightMargin(): Int {
            return group.getSize("iinfo_purchase_margin_right")
        }

        fun purchaseBarLeftMargin(): Int {
            return group.getSize("iinfo_purchase_margin_left")
        }

        fun purchaseBarBottomMargin(): Int {
            return group.getSize("iinfo_purchase_margin_bottom")
        }

        fun updatePurchaseLabel(context: Context, label: TextView) {
            val info = TextInfo(
                group.getString("gen_font_family"),
                group.getString("iinfo_purchase_fweight"),
                group.getString("iinfo_purchase_fstyle"),
                group.getInt("iinfo_purchase_fsize"),
                this.colors.activeColor
            )
            group.updateLabel(context, label, info)
        }

        /**
         * Rounded purchase button fill; no stroke is set, so it has no border.
         */
        fun purchaseButtonDrawable(): Drawable {
            val gradientDrawable = GradientDrawable()
            gradientDrawable.setColor(group.getColor("iinfo_purchase_bgcolor"))
            // As elsewhere, the corner radius skips device scaling.
            gradientDrawable.cornerRadius = group.getInt("iinfo_purchase_cradius")!!.toFloat()

            return gradientDrawable
        }

        fun updateTitleLabel(context: Context, label: TextView) {
            val info = TextInfo(
                group.getString("gen_font_family"),
                group.getString("iitem_title_fweight"),
                group.getString("iitem_title_fstyle"),
                group.getInt("iitem_title_fsize"),
                this.colors.primaryTextColor
            )
            group.updateLabel(context, label, info)
        }

        fun ratingRightMargin(): Int {
            return group.getSize("iitem_arating_margin_right")
        }

        fun updateRatingLabel(context: Context, label: TextView) {
            val info = TextInfo(
                group.getString("gen_font_family"),
                group.getString("iitem_arating_fweight"),
                group.getString("iitem_arating_fstyle"),
                group.getInt("iitem_arating_fsize"),
                this.colors.activeColor
            )
            group.updateLabel(context, label, info)
        }

        @ColorInt
        fun ratingBackgroundColor(): Int {
            return this.colors.backgroundColor
        }

        fun updateTypeLabel(context: Context, label: TextView) {
            val info = TextInfo(
                group.getString("gen_font_family"),
                group.getString("iitem_type_fweight"),
                group.getString("iitem_type_fstyle"),
                group.getInt("iitem_type_fsize"),
                this.colors.primaryTextColor
            )
            group.updateLabel(context, label, info)
        }

        fun typeTopMargin(): Int {
            return group.getSize("iitem_type_margin_top")
        }

        fun typeSpacing(): Int {
            return group.getSize("iitem_type_spacing")
        }

        fun tagBarTopMargin(): Int {
            return group.getSize("iitem_tag_row_margin_top")
        }

        /**
         * Reads the same key as tagPadding, so the space after a tag always equals the padding
         * inside it.
         */
        fun tagRightMargin(): Int {
            return group.getSize("iitem_tag_padding")
        }

        fun tagPadding(): Int {
            return group.getSize("iitem_tag_padding")
        }

        fun tagSeparatorWidth(): Int {
            return group.getSize("iitem_tag_border_thickness")
        }

        /**
         * Tags are drawn as the background color outlined in the active color; the border
         * thickness key is also what tagSeparatorWidth returns.
         */
        fun tagDrawable(): Drawable {
            val gradientDrawable = GradientDrawable()
            gradientDrawable.setColor(this.colors.backgroundColor)
            // The stroke width is scaled through getSize, so it matches tagSeparatorWidth in
            // pixels.
            gradientDrawable.setStroke(
                group.getSize("iitem_tag_border_thickness"),
                this.colors.activeColor
            )
            gradientDrawable.cornerRadius = group.getInt("iitem_tag_cradius")!!.toFloat()

            return gradientDrawable
        }

        /**
         * A filled bar in the active color with the tag corner radius, meant to have the same
         * width as the tag border.
         */
        fun tagSeparatorDrawable(): Drawable {
            val gradientDrawable = GradientDrawable()
            gradientDrawable.setColor(this.colors.activeColor)
            gradientDrawable.cornerRadius = group.getInt("iitem_tag_cradius")!!.toFloat()

            return gradientDrawable
        }

        fun updateTagLabel(context: Context, label: TextView) {
            val info = TextInfo(
                group.getString("gen_font_family"),
                group.getString("iitem_tag_fweight"),
                group.getString("iitem_tag_fstyle"),
                group.getInt("iitem_tag_fsize"),
                this.colors.activeColor
            )
            group.updateLabel(context, label, info)
        }

        fun trailerBarTopMargin(): Int {
            return group.getSize("iitem_trailer_margin_top")
        }

        fun trailerRightMargin(): Int {
            return group.getSize("iitem_trailer_margin_right")
        }

        fun trailerImageSize(): Size {
            return Size(
                group.getSize("iitem_trailer_iarea_width"),
                group.getSize("iitem_trailer_iarea_height")
            )
        }

        fun trailerPlayIconSize(): Size {
            val size: Int = group.getSize("iitem_trailer_play_size")
            return Size(size, size)
        }

        fun trailerTitleTopMargin(): Int {
            return group.getSize("iitem_trailer_title_margin_top")
        }

        fun updateTrailerTitleLabel(context: Context, label: TextView) {
            val info = TextInfo(
                group.getString("gen_font_family"),
                group.getString("iitem_trailer_title_fweight"),
                group.getString("iitem_trailer_title_fstyle"),
                group.getInt("iitem_trailer_title_fsize"),
                this.colors.primaryTextColor
            )
            group.updateLabel(context, label, info)
        }

        fun descriptionTopMargin(): Int {
            return group.getSize("iitem_description_margin_top")
        }

        fun updateDescriptionLabel(context: Context, label: TextView) {
            val info = TextInfo(
                group.getString("gen_font_family"),
                group.getString("iitem_description_fweight"),
                group.getString("iitem_description_fstyle"),
                group.getInt("iitem_description_fsize"),
                this.colors.primaryTextColor
            )
            group.updateLabel(context, label, info)
        }

        fun castTopMargin(): Int {
            return group.getSize("iitem_cast_margin_top")
        }

        /**
         * Weight and style are fixed: "none" matches none of underline, uppercase, italic or bold,
         * so only the family, size and color apply.
         */
        fun updateCastLabel(context: Context, label: TextView) {
            val info = TextInfo(
                group.getString("gen_font_family"),
                "regular",
                "none",
                group.getInt("iitem_cast_fsize"),
                this.colors.primaryTextColor
            )
            group.updateLabel(context, label, info)
        }

        /**
         * Returns the role as an HTML fragment inside a bold tag, for callers that render markup;
         * the role text itself is not escaped.
         */
        fun updateCastRoleValue(role: String): String {
            return "<b>${role}</b>"
        }

        /**
         * Bolds the whole string with a span instead of markup, so the result can be set on a
         * TextView directly.
         */
        fun updateTextToBold(text: String): SpannableStringBuilder {
            var content = text
            val textBuilder = SpannableStringBuilder(content)
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted at either end of the builder from
            // becoming bold.
            textBuilder.setSpan(
                StyleSpan(Typeface.BOLD),
                0,
                text.count(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            return textBuilder
        }

        /**
         * Builds an HTML font tag colored with the primary text color; the name is inserted as
         * given.
         */
        fun updateCastNameValue(name: String): String {
            val color: Int = group.getColor("gen_primary_text_color")
            // Masking with 0xFFFFFF drops the alpha byte, so the tag carries only RGB: for example
            // 0x80123456 becomes "#123456".
            val colorRGB: String = java.lang.String.format("#%06X", 0xFFFFFF and color)
            return "<font color=\"${colorRGB}\">$name</font>"
        }

        fun controlsBarTopMargin(): Int {
            return group.getSize("iitem_controls_row_margin_top")
        }

        fun controlButtonWidth(): Int {
            return group.getSize("iitem_control_btn_width")
        }

        fun controlButtonImageSize(): Size {
            return Size(
                group.getSize("iitem_control_btn_iarea_width"),
                group.getSize("iitem_control_btn_iarea_height")
            )
        }

        fun controlTitleTopMargin(): Int {
            return group.getSize("iitem_control_btn_title_margin_top")
        }

        fun updateControlTitleLabel(context: Context, label: TextView) {
            val info = TextInfo(
                group.getString("gen_font_family"),
                group.getString("iitem_control_btn_title_fweight"),
                group.getString("iitem_control_btn_title_fstyle"),
                group.getInt("iitem_control_btn_title_fsize"),
                this.colors.primaryTextColor
            )
            group.updateLabel(context, label, info)
        }
    }

    /**
     * Program guide grid: maps time to horizontal pixels, sets row and bar sizes and styles the
     * timeline and program cells.
     */
    class EPG {
        private val group: StyleGroup
        private val colors: ColorScheme

        constructor(group: StyleGroup, colors: ColorScheme) {
            this.group = group
            this.colors = colors
        }

        /**
         * One grid unit is the scaled unit width plus the scaled spacing, so the gap between cells
         * is counted inside each unit.
         */
        fun unitWidth(): Int {
            return group.getSize("epg_unit_width") + spacing()
        }

        /**
         * A unit always covers 15 DateService minutes; timeWidth divides by this, so the time
         * passed there must use the same unit.
         */
        fun unitTimeSize(): Long {
            return 15 * DateService.Minute
        }

        /**
         * Converts a duration into pixels: time times unitWidth divided by the unit time. Example:
         * with a 100 px unit, 30 minutes is two units and gives 200 px.
         */
        fun timeWidth(time: Long): Int {
            // Multiplying in Long before dividing keeps the fraction of a unit from being lost
            // early; only the final result is truncated to Int.
            return (time * unitWidth() / unitTimeSize()).toInt()
        }

        fun spacing(): Int {
            return group.getSize("epg_spacing")
        }

        /**
         * Every side gets the same fixed padding of 5 raw units, scaled by the device scale,
         * independent of any style key.
         */
        fun itemPadding(): Inset {
            return Inset(
                group.getSize(5),
                group.getSize(5),
                group.getSize(5),
                group.getSize(5)
            )
        }

        fun barHeight(): Int {
            return group.getSize("epg_filter_bar_height")
        }

        fun barBottomMargin(): Int {
            return group.getSize("epg_filter_bar_margin_bottom")
        }

        /**
         * Like unitWidth, each row height includes one spacing, so rows stacked at multiples of
         * this value are separated by that spacing.
         */
        fun rowHeight(): Int {
            return group.getSize("epg_row_height") + spacing()
        }

        fun genreSelectionLeftMargin(): Int {
            return group.getSize("epg_genre_sel_margin_left")
        }

        /**
         * The genre selection text takes the scheme's background color rather than a text color.
         */
        fun updateGenreSelectionLabel(context: Context, label: TextView) {
            val info = TextInfo(
                group.getString("gen_font_family"),
                group.getString("epg_genre_sel_fweight"),
                group.getString("epg_genre_sel_fstyle"),
                group.getInt("epg_genre_sel_fsize"),
                this.colors.backgroundColor
            )
            group.updateLabel(context, label, info)
        }

        fun dateSelectionRightMargin(): Int {
            return group.getSize("epg_date_sel_margin_right")
        }

        fun updateDateSelectionLabel(context: Context, label: TextView) {
            val info = TextInfo(
                group.getString("gen_font_family"),
                group.getString("epg_date_sel_fweight"),
                group.getString("epg_date_sel_fstyle"),
                group.getInt("epg_date_sel_fsize"),
                this.colors.primaryTextColor
            )
            group.updateLabel(context, label, info)
        }

        fun timelineBottomMargin(): Int {
            return group.getSize("epg_timeline_margin_bottom")
        }

        /**
         * Returns the styling rather than applying it, so a caller can hold one TextInfo for many
         * timeline labels or use it outside updateLabel.
         */
        fun timelineTextInfo(): TextInfo {
            return TextInfo(
                group.getString("gen_font_family"),
                group.getString("epg_timeline_fweight"),
                group.getString("epg_timeline_fstyle"),
                group.getInt("epg_timeline_fsize"),
                group.getColor("epg_timeline_fcolor")
            )
        }

        /**
         * The marker shares the timeline font size key but has its own weight and style and the
         * active color.
         */
        fun timelineMarkerTextInfo(): TextInfo {
            return TextInfo(
                group.getString("gen_font_family"),
                group.getString("epg_timeline_marker_fweight"),
                group.getString("epg_timeline_marker_fstyle"),
                group.getInt("epg_timeline_fsize"),
                this.colors.activeColor
            )
        }

        @ColorInt
        fun timelineMarkerBackgroundColor(): Int {
            return this.colors.backgroundColor
        }

        /**
         * Returned as a raw int without device scaling.
         */
        fun timelineMarkerCornerRadius(): Int {
            return group.getInt("epg_timeline_marker_cradius")!!
        }

        @ColorInt
        fun timelineMarkerUnderlineColor(): Int {
            return this.colors.activeColor
        }

        fun timelineMarkerUnderlineThickness(): Int {
            return group.getInt("epg_timeline_marker_cradius")!!
        }

        @ColorInt
        fun timelineMarkerDividerColor(): Int {
            return this.colors.activeColor
        }

        fun timelineMarkerDividerThickness(): Int {
            return group.getInt("epg_timeline_divider_thickness")!!
        }

        /**
         * Channel numbers and program subtitles take their colors from their own keys, not from
         * the ColorScheme.
         */
        fun updateChannelNumberLabel(context: Context, label: TextView) {
            val info = TextInfo(
                group.getString("gen_font_family"),
                group.getString("epg_tvch_num_fweight"),
                group.getString("epg_tvch_num_fstyle"),
                group.getInt("epg_tvch_num_fsize"),
                group.getColor("epg_tvch_num_fcolor")
            )
            group.updateLabel(context, label, info)
        }

        fun updateTitleLabel(context: Context, label: TextView) {
            val info = TextInfo(
                group.getString("gen_font_family"),
                group.getString("epg_show_title_fweight"),
                group.getString("epg_show_title_fstyle"),
                group.getInt("epg_show_title_fsize"),
                this.colors.primaryTextColor
            )
            group.updateLabel(context, label, info)
        }

        fun updateSubtitleLabel(context: Context, label: TextView) {
            val info = TextInfo(
                group.getString("gen_font_family"),
                group.getString("epg_show_subtitle_fweight"),
                group.getString("epg_show_subtitle_fstyle"),
                group.getInt("epg_show_subtitle_fsize"),
                group.getColor("epg_show_subtitle_fcolor")
            )
            group.updateLabel(context, label, info)
        }

        /**
         * Shadow for program cells, parsed from epg_show_shadow the same way as the cover shadows.
         */
        fun shadow(): ShadowOption? {
            val shadowStr = group.getString("epg_show_shadow")
            return ShadowOption.parseOption(shadowStr)
        }
    }

    /**
     * Typed reader over the raw style map: ints, pixel sizes, colors and strings, plus applying a
     * TextInfo to a label.
     */
    open class StyleGroup {
        private val valueList: Map<String, Any>

        constructor(valueList: Map<String, Any>) {
            this.valueList = valueList
        }

        /**
         * Never yields null despite its type: a missing key, a non-numeric string or any value
         * that is neither Int nor String all give 0. "12" and 12 both give 12.
         */
        fun getInt(key: String): Int? {
            val value = valueList[key]
            var intValue = 0

            if (value != null) {
                if (value is Int) {
                    intValue = value
                } else if (value is String) {
                    // A failed parse is swallowed so a bad string falls back to 0 instead of
                    // throwing.
                    try {
                        intValue = value.toInt()
                    } catch (exc: Exception) {
                    }
                }
            }

            return intValue
        }

        /**
         * Reads the raw int and scales it to pixels; since getInt never returns null, the non-null
         * assertion cannot fail here.
         */
        fun getSize(key: String): Int {
            return getSize(getInt(key)!!)
        }

        /**
         * Scales a raw value by the device scale and rounds to the nearest pixel: 3 at scale 1.5
         * is 4.5 and rounds to 5.
         */
        fun getSize(value: Int): Int {
            return Math.round(value * Device.getScale())
        }

        /**
         * Int values are used as they are, strings go through ColorParser, and anything else or a
         * missing key gives 0, a fully transparent color.
         */
        @ColorInt
        fun getColor(key: String): Int {
            var value = valueList[key]
            var colorValue = 0

            if (value != null) {
                if (value is Int) {
                    colorValue = value
                } else if (value is String) {
                    colorValue = ColorParser.parse(value)
                }
            }

            return colorValue
        }

        /**
         * Only String values count; numbers stored under a key come back as null.
         */
        fun getString(key: String): String? {
            val value = valueList[key]

            if (value is String) {
                val lowerCaseStr = value.lowercase()
                // "none" and "null" in any letter case both mean no value, so style tables can
                // clear a key without removing it.
                return if (lowerCaseStr.equals("none", ignoreCase = true) || lowerCaseStr.equals("null", ignoreCase = true)) null else value
            } else {
                return null
            }
        }

        /**
         * Applies typeface, text decoration, size and color to an existing label. The label's text
         * must already be set, because underline and uppercase are applied to its current text.
         */
        fun updateLabel(context: Context, label: TextView, info: TextInfo) {
            // Null when family or weight is unset, in which case the label keeps its current
            // typeface.
            val typeface = info.getTypeface(context)

            if (typeface != null) {
                label.typeface = typeface
            }

            // Underline and uppercase exclude each other: an underlined label is never uppercased.
            if (info.isUnderline()) {
                val spanString = SpannableString(label.text)
                spanString.setSpan(UnderlineSpan(), 0, spanString.length, 0)
                label.setText(spanString)
            } else {
                // Writing back a plain String drops any spans the label's text had.
                if ("uppercase".equals(info.fontStyle, true)) {
                    var displayText: String = label.text.toString()
                    displayText = displayText.uppercase()
                    label.text = displayText
                }
            }

            // The size goes to setTextSize, which takes scaled pixels, so font sizes are not
            // passed through getSize like dimensions are.
            if (info.fontSize != null) {
                label.textSize = info.fontSize.toFloat()
            }

            val color: Int = info.fontColor

            // The text color is applied only when AppDecisionConfig.useFortFromStyles is true;
            // otherwise the label keeps its own color.
            if (AppDecisionConfig.useFortFromStyles) {
                label.setTextColor(info.fontColor)
            }
        }
    }

    /**
     * Value holder for one label's text styling; fontStyle carries both typeface styles (italic,
     * bold) and text changes (underline, uppercase).
     */
    class TextInfo constructor(
        val fontFamily: String? = null,
        val fontWeight: String? = null,
        val fontStyle: String? = "regular",
        val fontSize: Int? = null,
        val fontColor: Int = Color.WHITE) {

        /**
         * Case is ignored, so "Underline" and "UNDERLINE" both match; a null style never matches.
         */
        fun isUnderline(): Boolean {
            return "underline".equals(fontStyle, true)
        }

        /**
         * Builds a typeface from family and weight, then applies italic or bold from fontStyle;
         * italic wins when the style is italic, and bold is only checked otherwise.
         */
        fun getTypeface(context: Context): Typeface? {
            if (fontFamily != null && fontWeight != null) {
                var typeface = parseFont(context, fontFamily, fontWeight)
                // Typeface.create with a style derives a variant from the loaded face instead of
                // loading another file.
                if ("italic".equals(fontStyle, true)) {
                    typeface = Typeface.create(typeface, Typeface.ITALIC)
                } else {
                    if ("bold".equals(fontStyle, true)) {
                        typeface = Typeface.create(typeface, Typeface.BOLD)
                    }
                }
                return typeface
            } else {
                return null
            }
        }

        /**
         * Resolves a face named family-weight: first an .otf asset, then a .ttf asset, then a
         * system family by that name.
         */
        private fun parseFont(context: Context, fontName: String, fontStyle: String): Typeface {
            // Only the weight is lowercased: family "Roboto" with weight "Bold" gives
            // "Roboto-bold" and the asset path "fonts/Roboto-bold.otf".
            val fullName = "${fontName}-${fontStyle.lowercase()}"
            var font = getCustomFont(
                context, "fonts/$fullName.otf"
            )

            if (font == null) {
                font = getCustomFont(
                    context, "fonts/$fullName.ttf"
                )
            }

            if (font == null) {
                // Typeface.create with a family name returns a face even when no such family
                // exists, falling back to a default, so this step leaves font non-null.
                font = Typeface.create(fullName, Typeface.NORMAL)
            }

            return font!!
        }

        /**
         * Any failure to load the asset, such as a missing file, is turned into null so the next
         * candidate is tried.
         */
        private fun getCustomFont(context: Context, fontName: String): Typeface? {
            return try {
                Typeface.createFromAsset(context.assets, fontName)
            } catch (exc: Exception) {
                null
            }
        }
    }

    /**
     * The five shared colors every section reads through; built once per StyleService.
     */
    class ColorScheme constructor(@ColorInt val primaryTextColor: Int,
                                  @ColorInt val secondaryTextColor: Int,
                                  @ColorInt val activeColor: Int,
                                  @ColorInt val backgroundColor: Int,
                                  @ColorInt val borderColor: Int) {
        companion object {

            /**
             * Reads the five gen_* color keys; any missing key becomes 0, fully transparent.
             */
            fun create(group: StyleGroup): ColorScheme {
                return ColorScheme(
                    group.getColor("gen_primary_text_color"),
                    group.getColor("gen_secondary_text_color"),
                    group.getColor("gen_active_color"),
                    group.getColor("gen_bg_color"),
                    group.getColor("gen_border_color")
                )
            }
        }
    }

    /**
     * Mirror of the JSON table: Gson fills these fields by name from the range, majorDimension and
     * values members. values holds rows of strings.
     */
    class ServerRawStyleStruct
    {
        internal var range : String? = null
        internal var majorDimension: String? = null
        internal var values : ArrayList<ArrayList<String>>? = null
    }

    /**
     * One style column of the table: its id from the first row, its title from the second, and a
     * map from each later row's key to this column's value.
     */
    class ServerStyleInfoItem
    {
        internal var styleID : String? = null
        internal var styleTitle : String? = null
        internal var valueMap : MutableMap<String, String> = mutableMapOf<String, String>()
    }

    /**
     * App-wide state: the shared style service, helpers that build drawables, and the loaded table
     * of named styles with the index of the selected one.
     */
    companion object {
        /**
         * Raw JSON text of the style table; set by prepareRootStylesFromServer and read by
         * mergeStylesWithServer, so the first must run before the second.
         */
        internal var rootStylesJsonFromServer: String? = null
        internal val urlStyles: String =
                "https://sheets.googleapis.com/v4/spreadsheets/YOUR_SPREADSHEET_ID/values/styles?key=YOUR_API_KEY"
        /**
         * Starts as a service over an empty map, so before init every size is 0 and every color
         * transparent.
         */
        var shared: StyleService = StyleService(HashMap())

        val emptyStyle: StyleService = StyleService(HashMap())

        /**
         * Loads a raw plist resource, parses it and flattens it into one key-to-value map through
         * DataManager, then replaces shared with a service built on that map.
         */
        fun init(context: Context, resourceId: Int) {
            val xmlList = DataManager.loadRaw(context, resourceId)
            val script = DataManager.parsePlist(xmlList)
            val payload = mutableMapOf<String, Any>()
            DataManager.flattenPlist(script, payload)
            shared = StyleService(payload)
        }

        /**
         * A single stroked 4 px layer in frameColor; wrapping it in a LayerDrawable lets callers
         * treat it like the filled variant.
         */
        fun createFrame(style: StyleService, @ColorInt frameColor: Int): Drawable {
            val frame = ShapeDrawable()
            frame.paint.style = Paint.Style.STROKE
            frame.paint.strokeWidth = 4.0F
            frame.paint.color = frameColor

            return LayerDrawable(arrayOf<Drawable?>(frame))
        }

        /**
         * Two layers drawn in array order: the fill first, then the outline on top of it, so the
         * border is never covered by the fill.
         */
        fun createFilledFrame(style: StyleService,
                              @ColorInt frameColor: Int,
                              @ColorInt fillColor: Int): Drawable {
            val frame = ShapeDrawable()
            frame.paint.style = Paint.Style.STROKE
            frame.paint.strokeWidth = 4.0F
            frame.paint.color = frameColor

            val background = ShapeDrawable()
            background.paint.style = Paint.Style.FILL
            background.paint.color = fillColor

            return LayerDrawable(arrayOf<Drawable?>(background, frame))
        }

        // Half-transparent track with a horizontally clipped progress layer on top
        fun createProgressDrawable(style: StyleService): Drawable {
            // The track layer uses the primary text color; alpha is set after the color because
            // setting the color also resets the alpha.
            val effect = ShapeDrawable()
            effect.paint.style = Paint.Style.FILL
            effect.paint.color = style.general.primaryTextColor()
            // 128 of 255 is about half opacity.
            effect.paint.alpha = 128

            val progress = ShapeDrawable()
            progress.paint.style = Paint.Style.FILL
            progress.paint.color = style.general.activeColor()

            // ClipDrawable shows only the left part of the progress layer in proportion to its
            // level, from 0 to 10000, so the track shows through to the right.
            return LayerDrawable(arrayOf<Drawable?>(effect, ClipDrawable(progress, Gravity.LEFT, ClipDrawable.HORIZONTAL)))
        }

        /**
         * Name of the cache file handed to FilesUtility when the style table is fetched.
         */
        internal var serverStylesCacheFileName = "StylesCacheFile.json"
        /**
         * Built-in fallback table in the same row layout: the first row holds "style_id" then the
         * style ids, the second the titles, and each further row a key followed by one value per
         * style.
         */
        internal var localCopyOfServerStyle =
                "{  " +
                    "\"range\": \"styles!A1:Z1000\",  " +
                    "\"majorDimension\": \"ROWS\",  " +
                    "\"values\": [    " +
                                    "[      " +
                                        "\"style_id\",      " +
                                        "\"light\",      " +
                                        "\"dark\",      " +
                                        "\"dibox\"    " +
                                    "],    " +
                                    "[      " +
                                        "\"version=1\",      " +
                                        "\"Light color scheme\",      " +
                                        "\"Dark color scheme\",      " +
                                        "\"Dibox color scheme\"    " +
                                    "],    " +
                                    "[      " +
                                        "\"primary_text_color\",      " +
                                        "\"000000\",      " +
                                        "\"FFFFFF\",      " +
                                        "\"FFFFFF\"    " +
                                    "],    " +
                                    "[      " +
                                        "\"secondary_text_color\",      " +
                                        "\"FFFF4C\",      " +
                                        "\"FFFFFF4C\",      " +
                                        "\"FFFFFF4C\"    " +
                                    "],    " +
                                    "[      " +
                                        "\"active_color\",      " +
                                        "\"d43157\",      " +
                                        "\"d43157\",      " +
                                        "\"0078B8\"    " +
                                    "],    " +
                                    "[      " +
                                        "\"background_color\",      " +
                                        "\"FFFFFF\",      " +
                                        "\"000000\",      " +
                                        "\"000000\"    " +
                                    "],    " +
                                    "[      " +
                                        "\"border_color\",      " +
                                        "\"6A7072\",      " +
                                        "\"6A7072\",      " +
                                        "\"6A7072\"    " +
                                    "]  " +
                                "]" +
                            "}"

        /**
         * Fills rootStylesJsonFromServer from the network or cache via FilesUtility, falling back
         * to the built-in table.
         */
        fun prepareRootStylesFromServer(context: Context) {
            val jsonRawString = FilesUtility.prepareJsonFromUrl(context, urlStyles, serverStylesCacheFileName)

            // A null or empty result both fall back to the built-in copy, so after this call
            // rootStylesJsonFromServer is never null or empty.
            if (jsonRawString.isNullOrEmpty()) {
                rootStylesJsonFromServer = localCopyOfServerStyle;
            } else {
                rootStylesJsonFromServer = jsonRawString;
            }
        }

        /**
         * Shared Gson instance used to parse the style table.
         */
        internal var gson: Gson = Gson()

        /**
         * Parsed styles, one per style column; replaced wholesale by each mergeStylesWithServer
         * call.
         */
        internal var serverStyleInfoItems : ArrayList<ServerStyleInfoItem>? = ArrayList()

        /**
         * Parses the table JSON into one ServerStyleInfoItem per style column and publishes the
         * list to the companion property.
         */
        fun mergeStylesWithServer()
        {
            // we just copy from json format (JsonArray<StyleStruct>)
            // to own format (ArrayList<ServerStyleInfoItem>)
            // available with index in table for concrete style section

            val serverStyleInfoItems = arrayListOf<ServerStyleInfoItem>()

            var inputParsedSourceStructure: ServerRawStyleStruct? = null

            // If the fetched JSON does not parse, the built-in copy is parsed instead; a failure
            // there is swallowed as well.
            try {
                inputParsedSourceStructure = gson.fromJson(rootStylesJsonFromServer, ServerRawStyleStruct::class.java)
            } catch (_: Throwable) {
                try {
                    inputParsedSourceStructure = gson.fromJson(localCopyOfServerStyle, ServerRawStyleStruct::class.java)
                } catch (_: Throwable) {
                }
            }

            // Row 0 carries the style ids and row 1 their titles; both rows start with a label
            // cell in column 0, which is skipped.
            val mainKeysArray = inputParsedSourceStructure!!.values!![0]
            val namesArray = inputParsedSourceStructure.values!![1]

            // Column index starts at 1, so with the built-in table's header of "style_id" and
            // three ids this creates three items.
            for (index in 1 until mainKeysArray.size) {
                val styleHolder = ServerStyleInfoItem()
                styleHolder.styleID = mainKeysArray[index]
                styleHolder.styleTitle = namesArray[index]
                serverStyleInfoItems.add(styleHolder)
            }

            // Rows from index 2 on hold the values, each row being a key followed by one value per
            // style column.
            val partOfMatrixWithDataForMap = inputParsedSourceStructure.values!!.subList(2, inputParsedSourceStructure.values!!.size)

            for (item in partOfMatrixWithDataForMap) {
                val styleVariableKey = item[0]

                // Column index i fills item i-1, since column 0 is the key. For the row
                // "active_color" with three values, each item gets its own value under that key.
                for (index in 1 until item.size) {

                    serverStyleInfoItems[index-1].valueMap[styleVariableKey] = item[index]
                }
            }

            // The local list has the same name as the companion property, so the Companion
            // qualifier is what stores the result.
            Companion.serverStyleInfoItems = serverStyleInfoItems
        }

        /**
         * An index into serverStyleInfoItems, not a style id. It starts at the second entry.
         */
        internal var currentServerStyle = 1

        /**
         * True when a list is loaded and has more items than the given index.
         */
        fun haveServerStyle(currentServerStyleIndex: Int): Boolean
        {
            return if((serverStyleInfoItems != null) && (serverStyleInfoItems!!.size > currentServerStyleIndex)) true else false
        }

        /**
         * Scans every loaded style and selects the one whose id equals themeId; if ids repeat, the
         * last match wins, and with no match currentServerStyle stays as it was.
         */
        fun setOperatorTheme(themeId: String) {
            for (styleIndex in 0 until serverStyleInfoItems!!.size)
            {
                // Ids are compared exactly, so letter case must match.
                if (serverStyleInfoItems!![styleIndex].styleID == themeId)
                {
                    currentServerStyle = styleIndex
                }
            }
        }
    }
}
