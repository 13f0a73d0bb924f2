/*
 * A text view whose text is treated as a localization key. Each setText stores the raw key and
 * displays the value for the current locale from the shared LocaleService. Because the view
 * registers as a listener, a locale change re-translates the stored key. The text color comes from
 * the base activity style at construction.
 */
package ru.dalviza.sotalcloud.Utility.View;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import ru.dalviza.sotalcloud.BaseActivity;
import ru.dalviza.sotalcloud.Utility.Data.LocaleService;

public class LocaleTextView extends AppCompatTextView implements LocaleService.Listener
{
    public LocaleTextView(Context context)
    {
        this(context, null);
    }

    public LocaleTextView(Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public LocaleTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setFilterTouchesWhenObscured(true);
        // Registered before the first updateValue call so later locale changes reach this view.
        LocaleService.Companion.getShared().addListener(this);
        // флаг SUBPIXEL_TEXT_FLAG включает субпиксельное позиционирование текста
        this.setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        updateTextColorFromStyle();
    }

    /**
     * Package-visible so the color can be re-applied after the style changes.
     */
    void updateTextColorFromStyle()
    {
        this.setTextColor(BaseActivity.Companion.getBaseActivityStyle().getGeneral().primaryTextColor());
    }

    /**
     * These fields have no initializers, so values stored by setText calls made during the
     * superclass constructor are kept.
     */
    private BufferType bufferType;
    private String textValue;
    @Override
    public void setText(CharSequence text, BufferType type)
    {
        this.bufferType = type;
        this.textValue = (text == null) ? null : text.toString();
        updateValue();
    }

    public void updateValue()
    {
        // Without a context or with null text, the raw value is passed through untranslated.
        String value = textValue;
        Context context = getContext();
        if(context != null && value != null)
        {
            LocaleService service = LocaleService.Companion.getShared();
            LocaleService.Locale locale = service.getCurrentLocale(context);
            value = locale.value(value);
        }
        super.setText(value, this.bufferType);
    }

    @Override
    public void localeDidChange()
    {
        updateValue();
    }
}
