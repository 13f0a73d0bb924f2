/*
 * A menu screen built from module_movie_menu that places clickable icon-and-label items into nine
 * fixed container slots and keeps them in itemList in creation order. The position in that list is
 * the index used for selection and for programmatic clicks. Tapping an item first marks it as the
 * only selected item and then runs its action. Style changes are pushed to every item already
 * created and also resize the spacer views and the outer container margins.
 */
package ru.dalviza.sotalcloud.Menu.Module.MovieMenu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ru.dalviza.sotalcloud.Menu.Base.BaseLayoutView;
import ru.dalviza.sotalcloud.Menu.Module.MainMenu.MainMenuItem;
import ru.dalviza.sotalcloud.R;
import ru.dalviza.sotalcloud.Utility.Style.StyleService;
import ru.dalviza.sotalcloud.Utility.Style.ViewService;

public class MovieMenuView extends BaseLayoutView {
    private static final int[] containerList = {R.id.item_container1,
            R.id.item_container2,
            R.id.item_container3,
            R.id.item_container4,
            R.id.item_container5,
            R.id.item_container6,
            R.id.item_container7,
            R.id.item_container8,
            R.id.item_container9};
    /**
     * Creation order here defines each item's index for setSelection, selectItem and clickOnItem.
     */
    private final List<MainMenuItem> itemList = new ArrayList<>();

    private static final int[] buttonHorizontalSpaceList = {R.id.button_horizontal_space1,
            R.id.button_horizontal_space2};
    private static final int[] buttonVerticalSpaceList = {R.id.button_vertical_space1,
            R.id.button_vertical_space2,
            R.id.button_vertical_space3,
            R.id.button_vertical_space4,
            R.id.button_vertical_space5,
            R.id.button_vertical_space6};

    public MovieMenuView(@NonNull Context context) {
        super(context, R.layout.module_movie_menu);
    }

    public void createItem(@DrawableRes final int iconResId, @Nullable String labelText, @NonNull Runnable action) {
        // The slot is the item count modulo nine, so the tenth item (count 9) goes into
        // item_container1 next to the first.
        ViewGroup container = findViewById(containerList[itemList.size() % containerList.length]);
        // Captured before the add below, so it equals this item's position in itemList; the first
        // item gets 0.
        final int index = itemList.size();
        MainMenuItem item = new MainMenuItem(context);
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection is updated before the action runs, so the action already sees this
                // item selected.
                setSelection(index);
                action.run();
            }
        });
        item.label.setText(labelText);
        item.iconView.setImageResource(iconResId);
        container.addView(item);
        itemList.add(item);
    }

    @Override
    public void setStyle(@NonNull StyleService style) {
        super.setStyle(style);
        // Only items created before this call are styled here.
        for (MainMenuItem item : itemList) {
            item.setStyle(style);
        }
    }

    @Override
    protected void updateStyle() {
        super.updateStyle();
        // Only the first size argument is set on these spacers; null leaves the other dimension as
        // it is.
        for (int buttonHorizontalSpaceId : buttonHorizontalSpaceList) {
            ViewService.changeViewSize(findViewById(buttonHorizontalSpaceId), style.getMainMenu().buttonRightMargin(), null);
        }
        for (int buttonVerticalSpaceId : buttonVerticalSpaceList) {
            ViewService.changeViewSize(findViewById(buttonVerticalSpaceId), null, style.getMainMenu().buttonBottomMargin());
        }
        ViewService.changeViewMargins(findViewById(R.id.container), style.getMainMenu().buttonPadding());
    }

    public void setSelection(int selection) {
        for (int i = 0; i < itemList.size(); i++) {
            MainMenuItem item = itemList.get(i);
            item.setSelection(i == selection);
        }
    }

    void selectItem(int selection) {
        for (int i = 0; i < itemList.size(); i++) {
            MainMenuItem item = itemList.get(i);
            item.changeSelection(i == selection);
        }
    }

    void deselectItems() {
        for (MainMenuItem item : itemList) {
            item.changeSelection(false);
        }
    }

    void clickOnItem(int position) {
        // Positions at or past the item count are ignored. callOnClick runs the same listener as a
        // tap, so both selection and action happen.
        if (position >= itemList.size()) return;
        MainMenuItem item = itemList.get(position);
        item.callOnClick();
    }
}
