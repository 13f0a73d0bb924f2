/*
 * Base class for menu modules: a VisualElement that reports a content type, may offer an extra
 * button, and must fill in the top bar title. On resume, it refreshes the children's state after
 * the view has processed its queued work.
 */
package ru.dalviza.sotalcloud.Menu.Module;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.dalviza.sotalcloud.Menu.Base.VisualElement;
import ru.dalviza.sotalcloud.Menu.TopBar.TopBarTitle;

public abstract class Module<ViewType extends View> extends VisualElement<ViewType> {

    public enum ContentType {
        Complex,
        Player
    }

    protected Module(@NonNull Context context, ViewType view) {
        super(context, view);
    }

    public ContentType getType() {
        return ContentType.Complex;
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public void onResume() {
        super.onResume();

        // Posting defers the refresh until the UI thread reaches it, after work already queued
        // there, such as a pending layout.
        view.post(new Runnable() {
            @Override
            public void run() {
                updateChildrenState();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // ---------------------------------------------------------------------------------------------

    @Nullable
    public String additionalButtonTitle() {
        return null;
    }

    public void additionalButtonAction() { }

    public abstract void updateTitle(TopBarTitle title);

}
