/*
 * A genre button in a row of choices, wrapping the genre_button layout with a label and a
 * selection background. A click that finds the button not yet selected marks it selected, recolors
 * it and runs the select listener. A click on an already selected button does nothing.
 * changeSelection sets the state from outside without calling the listener. When the button gains
 * TV selection it clicks itself, so moving focus onto a genre also selects it.
 */
package ru.dalviza.sotalcloud.Menu.Module.Category;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ru.dalviza.sotalcloud.Menu.Base.VisualElement;
import ru.dalviza.sotalcloud.Menu.Panel.Item.BaseSelectionView;
import ru.dalviza.sotalcloud.R;

public class GenreButton extends VisualElement<BaseSelectionView> {

	private boolean isSelect = false;
	@NonNull private final View selection;
	@NonNull private final TextView label;
	private Runnable selectListener;

	public GenreButton(Context context) {
		super(context, new BaseSelectionView(context, R.layout.genre_button));
		selection = view.findViewById(R.id.genre_selection);
		label = view.findViewById(R.id.genre_label);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Repeated clicks on the current choice are ignored so the listener only fires on
				// a real change.
				if (isSelect) {
					return;
				}

				isSelect = true;
				updateColor();

				if (selectListener != null) {
					selectListener.run();
				}
			}
		});
	}

	public void show() {
		view.setVisibility(View.VISIBLE);
	}

	public void hide() {
		view.setVisibility(View.GONE);
	}

	public void setText(String text) {
		label.setText(text);
	}

	public void setOnSelectListener(Runnable listener) {
		selectListener = listener;
	}

	@Override
	protected void updateViewStyle() {
		super.updateViewStyle();
		updateColor();
	}

	public void changeSelection(boolean isSelect) {
		this.isSelect = isSelect;
		updateColor();
	}

	/**
	 * Selected: white text over a rounded background (corner radius 30) filled with the style's
	 * active color. Unselected: text in the active color with no background. Runs again from
	 * updateViewStyle so a style change repaints the current state.
	 */
	private void updateColor() {
		if (isSelect) {
			label.setTextColor(Color.WHITE);

			GradientDrawable gradient = new GradientDrawable();
			gradient.setColor(style.getGeneral().activeColor());
			gradient.setCornerRadius(30);
			selection.setBackground(gradient);
		} else {
			label.setTextColor(style.getGeneral().activeColor());

			selection.setBackground(null);
		}
	}

	@Override
	public void enableTVSelection() {
		super.enableTVSelection();
		// Routes focus through the click handler, which also means focusing an already selected
		// button does not call the listener again.
		view.callOnClick();
	}
}
