/*
 * Shows a titled bottom sheet of action buttons over a dimming block view and lets a remote move a
 * highlight through them. show() rebuilds the buttons, fades the block in and expands the sheet.
 * hide() collapses the sheet, fades the block out and hides the highlight. selectionIndex is
 * shared by the key handler, updateSelection and getSelectionButton: values from 0 to childCount-1
 * pick a button, and any other value picks the sheet's hide action. A button, the block and the
 * hide action each close the sheet, and a button then runs its own action.
 */
package ru.dalviza.sotalcloud.Menu.Controller;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import ru.dalviza.sotalcloud.Menu.Base.VisualElement;
import ru.dalviza.sotalcloud.R;
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService;
import ru.dalviza.sotalcloud.Utility.Style.StyleService;
import ru.dalviza.sotalcloud.Utility.Style.ViewService;
import ru.dalviza.sotalcloud.Utility.View.SimpleAnimationListener;

public class SheetPopup extends VisualElement {
    /**
     * Index into buttonContainer's children; -1 and the child count both stand for the hide
     * action, as resolved in getSelectionButton.
     */
    private int selectionIndex = 0;
    /**
     * True from show() until the next hide().
     */
    public boolean isVisible = false;

    @NonNull private final View blockView;
    @NonNull private final View selectionView;
    @NonNull private final ViewGroup buttonContainer;

    @NonNull
    private final BottomSheetBehavior bottomSheetBehavior;

    public SheetPopup(@NonNull Context context, @NonNull View layoutView, @NonNull View blockView, @NonNull View selectionView) {
        super(context, layoutView);
        this.blockView = blockView;
        this.selectionView = selectionView;
        buttonContainer = layoutView.findViewById(R.id.sheet_button_container);

        bottomSheetBehavior = BottomSheetBehavior.from(layoutView);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Every state change zeroes the peek height, so a collapsed sheet leaves no strip
                // showing at the bottom.
                bottomSheetBehavior.setPeekHeight(0);
            }
            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
        layoutView.findViewById(R.id.hide_sheet_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    @Override
    public void setStyle(@NonNull StyleService style) {
        super.setStyle(style);
        selectionView.setBackground(RemoteDeviceService.selectionBackground(style));
    }

    public void show(@NonNull String title, @NonNull SheetButtonInfo... infoList) {
        ((TextView)view.findViewById(R.id.sheet_title)).setText(title);
        buttonContainer.removeAllViews();
        for (SheetButtonInfo info : infoList) {
            createButton(info);
        }
        selectionView.setVisibility(View.VISIBLE);
        // -1 starts the highlight on the hide action, and the first Down then moves it to index 0.
        selectionIndex = -1;
        updateSelection();
        showSheetBlock();
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        isVisible = true;
    }

    /**
     * The click calls hide() before running the action, so the action runs while the sheet is
     * already collapsing.
     */
    private void createButton(@NonNull final SheetButtonInfo info) {
        Button button = new Button(context);
        button.setTextColor(-5636096);
        button.setTextSize(20);
        button.setBackground(null);
        button.setText(info.title);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                info.action.run();
            }
        });
        buttonContainer.addView(button);
        // Each button fills the container's width and takes the height of its own text.
        ViewService.changeViewSize(button, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void showSheetBlock() {
        blockView.setVisibility(View.VISIBLE);
        blockView.setAlpha(0f);
        // The animator keeps its listener between animations, so clearing it stops hide()'s end
        // callback from setting the block GONE when this fade-in ends.
        blockView.animate().alpha(1f).setDuration(400).setListener(null).start();
        // The listener is set again on every show, and a tap on the block closes the sheet.
        blockView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    public void hide() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        // The block stays visible during the 400 ms fade and becomes GONE only when the fade ends,
        // after which it no longer receives taps.
        blockView.animate().alpha(0f).setDuration(400).setListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd() {
                blockView.setVisibility(View.GONE);
            }
        }).start();
        isVisible = false;
        selectionView.setVisibility(View.GONE);
    }

    @Override
    public boolean handleRemoteKey(RemoteDeviceService.Key key, int action, KeyEvent event) {
        // Every key returns true, so the popup consumes all remote keys passed to it, including
        // keys it does not act on.
        switch (key) {
            case Up:
                // From the hide action at -1, Up goes to the first button instead of wrapping
                // around.
                if (selectionIndex > 0) {
                    selectionIndex--;
                } else {
                    selectionIndex = 0;
                }
                updateSelection();
                break;
            case Down:
                // Index equal to the child count selects the hide action
                if (selectionIndex < buttonContainer.getChildCount()) {
                    // With 3 buttons, Down walks 0, 1, 2 and then 3, which is the hide action, and
                    // it stops there.
                    selectionIndex++;
                    updateSelection();
                }
                break;
            case Center: {
                View selectedButton = getSelectionButton();
                // Runs the selected view's click listener: a button hides the sheet and runs its
                // action, and the hide action calls hide().
                selectedButton.callOnClick();
                break;
            }
            case Back:
                hide();
                break;
        }
        return true;
    }

    private void updateSelection() {
        // Moves the highlight to the selected view's on-screen vertical position and matches its
        // height.
        View selectionButton = getSelectionButton();
        int[] selectedButtonPosition = new int[] {0, 0};
        selectionButton.getLocationOnScreen(selectedButtonPosition);
        selectionView.setTop(selectedButtonPosition[1]);
        selectionView.setBottom(selectedButtonPosition[1] + selectionButton.getHeight());
    }

    private View getSelectionButton() {
        // Any index outside the children, including -1 and the child count, resolves to the hide
        // action view.
        if (selectionIndex >= 0 && selectionIndex < buttonContainer.getChildCount()) {
            return buttonContainer.getChildAt(selectionIndex);
        } else {
            return view.findViewById(R.id.hide_sheet_action);
        }
    }
}
