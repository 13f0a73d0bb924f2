/*
 * Builds the main menu: createItem puts each button into the next of nine fixed containers and
 * wires its click to mark it selected and then run the caller's Runnable. Style changes reach
 * every item already created and size the spacer views and padding. Two selection states are kept
 * apart: setSelection sets the chosen-item look through MainMenuItem.setSelection, while
 * selectItem and deselectItems move remote focus with the inherited changeSelection, and the
 * sign-out and settings buttons show focus through their foreground backgrounds. clickOnItem turns
 * a remote press into the same click as a touch.
 */
package ru.dalviza.sotalcloud.Menu.Module.MainMenu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ru.dalviza.sotalcloud.Menu.Base.BaseLayoutView;
import ru.dalviza.sotalcloud.R;
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService;
import ru.dalviza.sotalcloud.Utility.Style.StyleService;
import ru.dalviza.sotalcloud.Utility.Style.ViewService;
import ru.dalviza.sotalcloud.Utility.View.ColorImageView;

public class MainMenuView extends BaseLayoutView {
    /**
     * The nine slots are filled in creation order by createItem.
     */
    private static final int containerList[] = {
        R.id.item_container1,
        R.id.item_container2,
        R.id.item_container3,
        R.id.item_container4,
        R.id.item_container5,
        R.id.item_container6,
        R.id.item_container7,
        R.id.item_container8,
        R.id.item_container9
    };

    private static final int buttonHorizontalSpaceList[] = {
            R.id.button_horizontal_space1,
            R.id.button_horizontal_space2
    };

    private static final int buttonVerticalSpaceList[] = {
            R.id.button_vertical_space1,
            R.id.button_vertical_space2,
            R.id.button_vertical_space3,
            R.id.button_vertical_space4,
            R.id.button_vertical_space5,
            R.id.button_vertical_space6
    };

    private final List<MainMenuItem> itemList = new ArrayList<>();

    @NonNull public final ColorImageView signOutButton = findViewById(R.id.sign_out_button);
    @NonNull private final View signOutForeground = findViewById(R.id.sign_out_foreground);

    @NonNull public final ColorImageView settingsButton = findViewById(R.id.settings_button);
    @NonNull private final View settingsForeground = findViewById(R.id.settings_foreground);

    public MainMenuView(@NonNull Context context) {
        super(context, R.layout.module_main_menu);
    }


    public void createItem(@DrawableRes int iconId, @Nullable String labelTitle, @NonNull Runnable signal) {
        // The modulo wraps around, so the tenth item (size 9, 9 % 9 = 0) goes into the first
        // container again.
        int containerIndex = itemList.size() % containerList.length;
        ViewGroup container = findViewById(containerList[containerIndex]);

        // Captured before the add, so each listener keeps its own item's position, e.g. 0 for the
        // first item.
        int index = itemList.size();

        MainMenuItem item = new MainMenuItem(context);
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The highlight is updated before the caller's Runnable runs.
                setSelection(index);
                signal.run();
            }
        });
        item.label.setText(labelTitle);
        item.iconView.setImageResource(iconId);

        container.addView(item);

        itemList.add(item);
    }

    @Override
    public void setStyle(@NonNull StyleService style) {
        super.setStyle(style);

        // Only items that already exist when this is called receive the style.
        for (MainMenuItem item : itemList) {
            item.setStyle(style);
        }
    }

    @Override
    protected void updateStyle() {
        super.updateStyle();

        for (int id : buttonHorizontalSpaceList) {
            // Horizontal spacers get the right-margin value as their width, and vertical spacers
            // get the bottom-margin value as their height.
            ViewService.changeViewSize(findViewById(id), style.getMainMenu().buttonRightMargin(), null);
        }

        for (int id : buttonVerticalSpaceList) {
            ViewService.changeViewSize(findViewById(id), null, style.getMainMenu().buttonBottomMargin());
        }

        ViewService.changeViewMargins(findViewById(R.id.container), style.getMainMenu().buttonPadding());

        signOutButton.setColor(style.getGeneral().activeColor());
        settingsButton.setColor(style.getGeneral().activeColor());
    }

    /// Selection

    public void setSelection(int index) {
        // Exactly the matching item is selected; an index outside the list deselects them all.
        for (int i = 0; i < itemList.size(); i++) {
            itemList.get(i).setSelection(i == index);
        }
    }

    /// Remote

    void selectItem(int index) {
        // changeSelection is not declared in MainMenuItem, so this is the inherited focus method,
        // separate from setSelection. Both foregrounds are then cleared so that focus shows in one
        // place.
        for (int i = 0; i < itemList.size(); i++) {
            itemList.get(i).changeSelection(i == index);
        }

        signOutForeground.setBackground(null);
        settingsForeground.setBackground(null);
    }

    /**
     * Unlike selectItem, this leaves the sign-out and settings foregrounds unchanged.
     */
    void deselectItems() {
        for (MainMenuItem item : itemList) {
            item.changeSelection(false);
        }
    }

    /**
     * Highlights sign-out and clears settings; item focus is not touched here.
     */
    void selectSignOut() {
        signOutForeground.setBackground(RemoteDeviceService.selectionBackground(style));
        settingsForeground.setBackground(null);
    }

    void selectSettings() {
        signOutForeground.setBackground(null);
        settingsForeground.setBackground(RemoteDeviceService.selectionBackground(style));
    }

    void clickOnItem(int index) {
        // Indexes past the end of the list are ignored.
        if (index >= itemList.size()) {
            return;
        }

        MainMenuItem item = itemList.get(index);
        // Runs the listener set in createItem, so a remote press selects the item and fires its
        // Runnable just as a touch does.
        item.callOnClick();
    }
}
