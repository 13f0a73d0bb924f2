/*
 * Fills a horizontal scroll row with one cover per schedule entry when shown and strips it back
 * when hidden. show reuses covers already in coverList by index and adds covers from the pool or
 * new ones for the rest. hide removes covers from the end into coverQueue but keeps the first one
 * in place, invisible. Left and Right move selection between covers after children decline the
 * key.
 */
package ru.dalviza.sotalcloud.Menu.CatchUp;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ru.dalviza.sotalcloud.Menu.Assets.Schedule;
import ru.dalviza.sotalcloud.Menu.Base.VisualElement;
import ru.dalviza.sotalcloud.Menu.Panel.Item.ProgramCover;
import ru.dalviza.sotalcloud.Menu.Panel.ItemPanel.ScrollPanelView;
import ru.dalviza.sotalcloud.Menu.Panel.Panel;
import ru.dalviza.sotalcloud.Utility.Data.Inset;
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService;
import ru.dalviza.sotalcloud.api.Program;

/**
 * Horizontal row of ProgramCovers for one channel's schedule. Covers are recycled through the
 * pool owned by the panel.
 */
public class CatchUpPanel extends Panel<ScrollPanelView> {

    // Pool of this panel's released covers kept for reuse
    private final List<ProgramCover> coverQueue = new ArrayList<>();

    @NonNull private final List<Schedule> scheduleList;
    /**
     * Covers attached to the row, in the order of the schedule entries they show.
     */
    private final List<ProgramCover> coverList = new ArrayList<>();

    public CatchUpPanel(@NonNull final Context context, @NonNull final List<Schedule> scheduleList) {
        super(context, new ScrollPanelView(context));
        this.scheduleList = scheduleList;
        // One cover is created up front so coverList starts with an entry for hide(true) to read,
        // and the row then starts hidden.
        createCover();
        hide(true);
    }

    @Override
    public void onStop() {
        // On stop, every cover is released to the pool, including the first.
        hide(false);
        super.onStop();
    }

    @Override
    protected void updateViewStyle() {
        super.updateViewStyle();
        view.itemContainer().setPadding(new Inset(style.getBlock().leftMargin(), style.getStripe().topMargin(),
                style.getBlock().rightMargin(), style.getStripe().bottomMargin()));
    }

    @NonNull
    private ProgramCover createCover() {
        final ProgramCover cover;
        // The oldest pooled cover is reused first; a new one is built only when the pool is empty.
        if (coverQueue.size() > 0) {
            cover = coverQueue.remove(0);
        } else {
            cover = new ProgramCover(context);
        }

        coverList.add(cover);
        addChild(cover);
        view.itemContainer().addView(cover.view);
        return cover;
    }

    public void show() {
        if (scheduleList == null) {
            return;
        }

        for (int i = 0; i < scheduleList.size(); i++) {
            final Schedule schedule = scheduleList.get(i);
            // When a cover is missing, i equals coverList.size(), so createCover appends at index
            // i; with one kept cover and 3 schedules, index 0 is reused and two are added.
            final ProgramCover cover = coverList.size() > i ? coverList.get(i) : createCover();
            // A null description is passed as an empty string.
            cover.setProgram(new Program(schedule.id, schedule.range.startDate(), schedule.range.endDate(), schedule.channel.id, null,
                    schedule.title, null, schedule.isCatchupAvailable, schedule.description != null ? schedule.description : "", null, null));
            cover.view.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        hide(true);
    }

    private void hide(final boolean keepFirst) {
        // The first cover is made invisible rather than removed when keepFirst is true.
        coverList.get(0).view.setVisibility(View.INVISIBLE);
        // Removing from the end keeps lower indices stable; with 4 covers and keepFirst, covers 3,
        // 2 and 1 go to the pool and cover 0 stays.
        for (int i = coverList.size() - 1; i >= (keepFirst ? 1 : 0); i--) {
            final ProgramCover cover = coverList.remove(i);
            removeChild(cover);
            view.itemContainer().removeView(cover.view);
            coverQueue.add(cover);
        }
    }

    @Nullable
    @Override
    protected List<? extends VisualElement> selectionList() {
        // Selection covers only attached covers, so after hide only the invisible first cover
        // remains.
        return coverList;
    }

    @Override
    public boolean handleRemoteKey(final RemoteDeviceService.Key key, final int originKeyCode, final KeyEvent event) {
        // Children get the key first; only unhandled keys move the selection.
        final boolean result = super.handleRemoteKey(key, originKeyCode, event);
        if (result) {
            return true;
        }

        switch (key) {
            case Left:
                return selectPrevious();
            case Right:
                return selectNext();
            default:
                return false;
        }
    }
}
