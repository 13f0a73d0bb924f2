/*
 * Controller nodes form a tree, each wrapping a view, and push lifecycle, style, delegate and
 * asynchronous preparation down to their children. A node goes from Inactive to Paused through
 * onShow, moves between Paused and Active through onResume and onPause, and returns to Inactive
 * through onStop. Children added later are brought to the parent's current state.
 * updateChildrenState pauses children whose on-screen frame lies entirely outside the parent's
 * frame clipped to the device screen, resumes overlapping ones, and recurses. TV remote focus is a
 * chain of tvSelection links chosen from selectionList. Enable and disable flags propagate along
 * the chain, keys are forwarded down it, and getLeafSelection returns its deepest element.
 */
package ru.dalviza.sotalcloud.Menu.Base;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Completable;

import java.util.ArrayList;
import java.util.List;

import ru.dalviza.sotalcloud.Menu.Controller.ModuleDelegate;
import ru.dalviza.sotalcloud.Utility.Data.ImageLoader;
import ru.dalviza.sotalcloud.Utility.Data.Size;
import ru.dalviza.sotalcloud.Utility.Device;
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService;
import ru.dalviza.sotalcloud.Utility.Style.StyleService;
import ru.dalviza.sotalcloud.Utility.Style.ViewService;

public class VisualElement<ViewType extends View>
{
    public enum State { Inactive, Paused, Active }

    // MARK: -

    @NonNull
    public final ViewType view;
    /**
     * Never null after setDelegate, which substitutes ModuleDelegate.nullObject for null.
     */
    @NonNull
    public ModuleDelegate delegate = ModuleDelegate.nullObject;
    @NonNull
    public final Context context;
    @NonNull
    protected StyleService style = StyleService.Companion.getShared();
    @NonNull
    protected State state = State.Inactive;

    /**
     * Holds no duplicates, because addChild ignores elements already present.
     */
    private final ArrayList<VisualElement> childElements = new ArrayList<>();
    /**
     * When true, children are resumed or paused according to whether their frames are on screen;
     * when false, all paused children are resumed.
     */
    private boolean checkChildFrame = true;
    /**
     * Current focus target among selectionList(). isSelected records whether this node itself lies
     * on the active focus chain, which decides whether a newly chosen selection is enabled.
     */
    @Nullable
    private VisualElement tvSelection;
    private boolean isSelected = false;

    // MARK: -

    public VisualElement(@NonNull final Context context, @NonNull final ViewType view)
    {
        this.context = context;
        this.view = view;
    }

    // MARK: -

    public void reload()
    {
        for (VisualElement child : childElements)
        {
            child.reload();
        }
    }

    // MARK: -

    public void setStyle(@NonNull final StyleService style)
    {
        // Order: the wrapped BaseView first, then every child recursively, and finally this node's
        // updateViewStyle hook.
        this.style = style;
        
        if (view instanceof BaseView)
        {
            ((BaseView)view).setStyle(style);
        }
        
        for (int i = 0; i < childElements.size(); i++)
        {
            childElements.get(i).setStyle(style);
        }
        
        updateViewStyle();
    }

    // MARK: -

    public void onShow()
    {
        // Showing only reaches Paused; onResume is needed to become Active and switch image views
        // on.
        state = State.Paused;
        
        for (VisualElement child : childElements)
        {
            child.onShow();
        }
    }

    public void onResume()
    {
        state = State.Active;

        if (view instanceof BaseView)
        {
            ((BaseView)view).setActive(true);
        }
        
        for (VisualElement child : childElements)
        {
            child.onResume();
        }
    }

    public void onPause()
    {
        state = State.Paused;

        if (view instanceof BaseView)
        {
            ((BaseView)view).setActive(false);
        }

        for (VisualElement child : childElements)
        {
            child.onPause();
        }
    }

    public void onStop()
    {
        state = State.Inactive;

        for (VisualElement child : childElements)
        {
            child.onStop();
        }
    }

    // MARK: -

    public void checkChildFrame(boolean checkChildFrame)
    {
        this.checkChildFrame = checkChildFrame;

        // Re-evaluation happens immediately only while Active; in other states the new setting
        // applies on the next updateChildrenState call.
        if (state == State.Active) updateChildrenState();
    }

    // MARK: -

    public void updateChildrenState()
    {
        // With frame checks off, every Paused child is resumed and recursed into, while Inactive
        // children stay untouched.
        if (!checkChildFrame)
        {
            for (VisualElement child : childElements)
            {
                if (child.state == State.Paused) child.onResume();
                child.updateChildrenState();
            }
            return;
        }

        // Only a BaseView can report its screen frame, so other views leave all child states as
        // they are.
        if (!(this.view instanceof BaseView)) return;
        final Rect superFrame = ((BaseView)this.view).getFrameOnScreen();

        if (superFrame.width() <= 0 || superFrame.height() <= 0)
        {
            // A zero-sized frame means nothing is visible, so this node and, through onPause, its
            // whole subtree are paused.
            onPause(); // all children
            return;
        }

        // Clipping to the device bounds makes children outside the screen count as off screen even
        // when they lie inside the parent's frame.
        superFrame.left = Math.max(superFrame.left, 0);
        superFrame.top = Math.max(superFrame.top, 0);
        superFrame.right = Math.min(superFrame.right, Device.getWidth());
        superFrame.bottom = Math.min(superFrame.bottom, Device.getHeight());

        for (VisualElement child : childElements)
        {
            // Children without a BaseView are skipped: their state is not changed and their own
            // children are not visited.
            if (!(child.view instanceof BaseView)) continue;
            final Rect childFrame = ((BaseView)child.view).getFrameOnScreen();

            // Each distance is positive only when the child lies wholly beyond that edge. With the
            // parent clipped to (0,0,1920,1080), a child spanning 1950 to 2250 horizontally gives
            // right = 30 and is paused. One starting at 1920 gives 0 and counts as visible, so
            // touching edges count as overlap.
            final int left = Math.max(superFrame.left - childFrame.right, 0);
            final int top = Math.max(superFrame.top - childFrame.bottom, 0);
            final int right = Math.max(childFrame.left - superFrame.right, 0);
            final int bottom = Math.max(childFrame.top - superFrame.bottom, 0);

            if (Math.max(Math.max(left, top), Math.max(right, bottom)) <= 0)
            {
                // Only Paused children are resumed; Inactive ones have not been shown and stay
                // inactive.
                if (child.state == State.Paused) child.onResume();
                child.updateChildrenState();
            }
            else
            {
                if (child.state == State.Active) child.onPause();
            }
        }
    }

    // MARK: -

    protected void setChildren(@NonNull final List<? extends VisualElement> elements)
    {
        // The old children are cleared without onPause or onStop calls, unlike removeChild; the
        // new ones are then brought to this node's state.
        removeAllChildren();
        addChildren(elements);
    }

    // MARK: -

    protected void addChildren(@NonNull final List<? extends VisualElement> elements)
    {
        for (VisualElement element : elements)
        {
            addChild(element);
        }
    }

    // MARK: -

    public void addChild(@NonNull final VisualElement element)
    {
        if (childElements.contains(element)) return;

        childElements.add(element);
        
        // A new child inherits this node's delegate and style and is then brought to the same
        // lifecycle state.
        element.setDelegate(delegate);
        element.setStyle(style);
        setState(element);
    }

    // MARK: -

    protected void removeChild(@NonNull final VisualElement element)
    {
        // The cases have no break. An Active parent therefore pauses and then stops the child, a
        // Paused parent only stops it, and an Inactive parent makes no call.
        switch (state)
        {
            case Active:
            {
                element.onPause();
            }
            case Paused:
            {
                element.onStop();
            }
        }

        childElements.remove(element);
    }

    // MARK: -

    protected void removeAllChildren()
    {
        childElements.clear();
    }

    // MARK: -

    private void setState(@NonNull final VisualElement element)
    {
        // Catch-up sequence for a new child. Under a Paused parent it gets onShow then onPause;
        // under an Active parent it gets onShow then onResume. Either way it passes through the
        // same states a normal lifecycle would.
        switch (state)
        {
            case Inactive: break; // do nothing
            case Paused:
            {
                element.onShow();
                element.onPause();
                break;
            }
            case Active:
            {
                element.onShow();
                element.onResume();
                break;
            }
        }
    }

    // MARK: -

    public void setDelegate(@Nullable final ModuleDelegate delegate)
    {
        // Reassigning the delegate also re-applies style to the subtree, because
        // updateChildrenDelegate sets both on each child.
        this.delegate = delegate == null ? ModuleDelegate.nullObject : delegate;
        updateChildrenDelegate();
    }

    private void updateChildrenDelegate()
    {
        for (int i = 0; i < childElements.size(); i++)
        {
            final VisualElement child = childElements.get(i);
            child.setDelegate(this.delegate);
            child.setStyle(this.style);
        }
    }

    // MARK: -

    protected void setBackground(final int viewId, final String link, final int color)
    {
        setBackground(view.findViewById(viewId), link, color);
    }

    protected void setBackground(View view, final String link, final int color)
    {
        view.setBackgroundColor(color);

        if (view instanceof ImageView)
        {
            final ImageLoader.Task parameters = ImageLoader.createTask((ImageView)view);
            parameters.link = link;
            ImageLoader.load(context, parameters);
        }
    }

    // MARK: -

    @NonNull
    public Completable prepare()
    {
        Log.d("VisualElement", String.format("prepare %s", this));
        
        Completable result = Completable.complete();

        for (VisualElement element : childElements)
        {
            Log.d("VisualElement", String.format("prepare child %s", element));
            // andThen chains the children in list order, so each child's Completable is subscribed
            // only after the previous one completes. With no children the result completes at
            // once.
            result = result.andThen(element.prepare());
        }

        return result;
    }

    // MARK: -

    public boolean handleRemoteKey(final RemoteDeviceService.Key key, final int depth, final KeyEvent event)
    {
        // Without a selection the key is reported unhandled, so the caller can act on it itself.
        if (tvSelection == null) return false;
        return tvSelection.handleRemoteKey(key, depth, event);
    }

    // MARK: -

    public void enableTVSelection()
    {
        isSelected = true;

        // An existing selection is re-enabled; otherwise the first selectable element of
        // selectionList() is chosen, and it is enabled because isSelected is already true.
        if (tvSelection != null) tvSelection.enableTVSelection();

        if (tvSelection == null)
        {
            selectNext();
        }
    }

    public void disableTVSelection()
    {
        isSelected = false;
        if (tvSelection != null) tvSelection.disableTVSelection();
    }

    // MARK: -

    protected boolean selectNext()
    {
        final List<? extends VisualElement> selectionList = selectionList();
        // A null or empty selection list clears the current selection.
        if (selectionList == null || selectionList.isEmpty())
        {
            changeTVSelection(null);
            return false;
        }

        final int index;
        if (tvSelection != null && selectionList.contains(tvSelection))
        {
            // The search resumes after the current selection, or starts at 0 when the current
            // selection is absent from the list. Reaching the end returns false without wrapping
            // and keeps the old selection. Example: with 3 items, selection at 1 and item 2
            // unselectable, the result is false and the selection stays at 1.
            index = selectionList.indexOf(tvSelection) + 1;
        }
        else
        {
            index = 0;
        }

        for (int i = index; i < selectionList.size(); i++)
        {
            final VisualElement candidate = selectionList.get(i);
            if (!candidate.canBeSelected()) continue;

            Log.d("VisualElement", String.format("changing selection to %d %s", (Object)i, (Object)candidate));
            changeTVSelection(candidate);
            return true;
        }

        return false;
    }

    // MARK: -

    protected boolean selectPrevious()
    {
        final List<? extends VisualElement> selectionList = selectionList();
        if (selectionList == null || selectionList.isEmpty())
        {
            changeTVSelection(null);
            return false;
        }

        final int index;
        if (tvSelection != null && selectionList.contains(tvSelection))
        {
            index = selectionList.indexOf(tvSelection);
        }
        else
        {
            // With no current selection in the list, the backward search starts from the last
            // item; reaching the front returns false without wrapping.
            index = selectionList.size();
        }

        for (int i = index - 1; i >= 0; i--)
        {
            final VisualElement candidate = selectionList.get(i);
            if (!candidate.canBeSelected()) continue;

            changeTVSelection(candidate);
            return true;
        }

        return false;
    }

    // MARK: -

    @Nullable
    protected List<? extends VisualElement> selectionList()
    {
        // By default a node has nothing selectable, so enabling it selects nothing and remote keys
        // go unhandled.
        return null;
    }

    // MARK: -

    @Nullable
    public VisualElement getTvSelection()
    {
        return tvSelection;
    }

    // MARK: -

    protected void changeTVSelection(@Nullable final VisualElement element)
    {
        // The old selection is always disabled first. The new one is then enabled or disabled to
        // match this node's own isSelected, so only one branch of the chain is enabled at a time.
        if (tvSelection != null) tvSelection.disableTVSelection();

        tvSelection = element;

        if (tvSelection != null)
        {
            if (isSelected) tvSelection.enableTVSelection();
            else tvSelection.disableTVSelection();
        }
    }

    // MARK: -

    protected void updateViewStyle()
    {
        
    }

    // MARK: -

    public boolean canBeSelected()
    {
        // Subclasses override this to make selectNext and selectPrevious skip elements.
        return true;
    }

    // MARK: -

    @Nullable
    protected VisualElement getLeafSelection()
    {
        // Returns null only when this node has no selection; otherwise the deepest node reached by
        // following tvSelection links.
        if (tvSelection == null) return null;

        final VisualElement selection = tvSelection.getLeafSelection();
        if (selection == null) return tvSelection;

        return selection;
    }

    // MARK: -

    protected void changeViewSize(final int viewId, @NonNull final Size size)
    {
        changeViewSize(viewId, size.width, size.height);
    }

    protected void changeViewSize(final int viewId, @Nullable final Integer width, @Nullable final Integer height)
    {
        // Ids are looked up inside this element's own view; a null width or height is handed as is
        // to ViewService.changeViewSize.
        changeViewSize(view.findViewById(viewId), width, height);
    }

    protected void changeViewSize(View view, @NonNull final Size size)
    {
        ViewService.changeViewSize(view, size);
    }

    protected void changeViewSize(View view, @Nullable final Integer width, @Nullable final Integer height)
    {
        ViewService.changeViewSize(view, width, height);
    }

    // MARK: -

    protected Rect getViewMargins(final int viewId)
    {
        // Margins are read through ViewService from the view found by id inside this element's
        // view.
        return getViewMargins(view.findViewById(viewId));
    }

    protected Rect getViewMargins(View view)
    {
        return ViewService.getViewMargins(view);
    }

    protected void changeViewMargins(final int viewId, final Rect margins)
    {
        changeViewMargins(view.findViewById(viewId), margins);
    }

    protected void changeViewMargins(View view, final Rect margins)
    {
        ViewService.changeViewMargins(view, margins);
    }

    // MARK: -

    @NonNull
    protected Size getViewSize(final int viewId)
    {
        return getViewSize(view.findViewById(viewId));
    }

    // MARK: -

    @NonNull
    protected Size getViewSize(View view)
    {
        return ViewService.getViewSize(view);
    }

    // MARK: -
}
