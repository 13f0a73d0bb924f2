/*
 * Wraps an EPG date-filter view so it works with a TV remote. Gaining TV selection puts the
 * style's selection background on a separate foreground view, and losing it removes that
 * background. A Center key press clicks the wrapped view, unless the base class has already
 * handled the key.
 */
package ru.dalviza.sotalcloud.Menu.Module.EPG;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;

import ru.dalviza.sotalcloud.Menu.Base.VisualElement;
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService;

public class EPGFilterDatePanel extends VisualElement {

	@NonNull private final View foreground;

	protected EPGFilterDatePanel(@NonNull Context context, @NonNull View view, @NonNull View foreground) {
		super(context, view);
		this.foreground = foreground;
	}

	@Override
	public void enableTVSelection() {
		super.enableTVSelection();
		foreground.setBackground(RemoteDeviceService.selectionBackground(style));
	}

	@Override
	public void disableTVSelection() {
		super.disableTVSelection();
		foreground.setBackground(null);
	}

	@Override
	public boolean handleRemoteKey(RemoteDeviceService.Key key, int scanCode, KeyEvent event) {
		// Base handling takes priority; only keys it leaves unhandled reach the Center check.
		if (super.handleRemoteKey(key, scanCode, event)) {
			return true;
		}

		switch (key) {
			case Center:
				view.callOnClick();
				return true;
			default:
				return false;
		}
	}
}
