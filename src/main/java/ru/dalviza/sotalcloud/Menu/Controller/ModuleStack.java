/*
 * Keeps the navigation stack of modules for the menu screen, each paired with the animator that
 * brought it in. Pushing, replacing and going back pause the outgoing module, attach the incoming
 * module's view to the container registered for its content type, and let the animator show and
 * hide them. While an animation runs, further stack changes are ignored. Completion handlers
 * resume the new module, clear that flag and, after a post to the UI loop, remove every container
 * child that is not the current module's view.
 */
package ru.dalviza.sotalcloud.Menu.Controller;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.dalviza.sotalcloud.Menu.Module.Module;

public class ModuleStack {

    /**
     * A container must be registered for every content type before a module of that type is shown,
     * because the lookup result is used directly.
     */
    private final Map<Module.ContentType, ViewGroup> containerList = new HashMap<>();
    final private ArrayList<StackInfo> stack = new ArrayList<>();
    /**
     * Set by showModule and cleared in its animator's completion handler; while true, setModule,
     * addModule and backToPreviousModule return without any change.
     */
    private boolean isAnimating = false;

    public void setContainer(Module.ContentType type, ViewGroup container) {
        containerList.put(type, container);
    }

    /**
     * Every module in the old stack is stopped, and the replaced one then also gets onPause in
     * removeModule. Here the new view is shown before the old one is hidden.
     */
    public void setModule(@NonNull Module module, @NonNull ModuleAnimator animator) {
        if (isAnimating) return ;

        final Module removingModule = getCurrentModule();

        for (StackInfo stackInfo : stack) {
            stackInfo.module.onStop();
        }
        stack.clear();
        stack.add(new StackInfo(module, animator));

        module.onShow();
        showModule(module, animator);
        removeModule(removingModule, animator);
    }

    public void addModule(@NonNull Module module, @NonNull ModuleAnimator animator) {
        if (isAnimating) return;

        // The previous module stays in the stack and is only paused and hidden, not stopped, so
        // going back can show it again.
        final Module removingModule = getCurrentModule();

        stack.add(new StackInfo(module, animator));

        module.onShow();
        removeModule(removingModule, animator);
        showModule(module, animator);
    }

    public void backToPreviousModule() {
        if (!canReturnToPreviousModule() || isAnimating) return;

        final Module prevModule = getPreviousModule();
        final StackInfo currentInfo = stack.get(stack.size() - 1);
        // Going back plays the inverse of the animator the top module came in with, and the
        // removed module is stopped only when that animation completes.
        final ModuleAnimator animator = currentInfo.animator.invert();
        stack.remove(stack.size()-1);

        animator.addCompleteHandler(new Runnable() {
            @Override
            public void run() {
                currentInfo.module.onStop();
            }
        });
        removeModule(currentInfo.module, animator);
        showModule(prevModule, animator);
    }

    private void showModule(@NonNull final Module module, @NonNull ModuleAnimator animator) {
        Log.d("ModuleStack", String.format("showing module %s", module));
        isAnimating = true;

        animator.addCompleteHandler(new Runnable() {
            @Override
            public void run() {
                module.onResume();
                isAnimating = false;
            }
        });

        final ViewGroup moduleContainer = getModuleContainer(module);
        // A view can have only one parent, so a view still attached elsewhere is detached before
        // being added.
        if (module.view.getParent() != null) {
            ((ViewGroup)module.view.getParent()).removeView(module.view);
        }
        moduleContainer.addView(module.view);
        animator.show(module);
    }

    private void removeModule(@Nullable final Module module, @NonNull ModuleAnimator animator) {
        // Null when the stack was empty before the change, so there is nothing to hide.
        if (module == null) return;

        module.onPause();
        animator.addCompleteHandler(new Runnable() {
            @Override
            public void run() {
                // Checks every container, so views left in either the Complex or the Player
                // container after a change of content type are cleared too.
                checkModuleContainer();
            }
        });
        animator.hide(module);
    }

    private ViewGroup getModuleContainer(@Nullable Module module) {
        if (module == null) return null;
        return containerList.get(module.getType());
    }

    public Module getCurrentModule() {
        if (stack.size() == 0) return null;
        return stack.get(stack.size() - 1).module;
    }

    public Module getPreviousModule() {
        if (stack.size() <= 1) return null;
        return stack.get(stack.size() - 2).module;
    }

    public boolean canReturnToPreviousModule() {
        return stack.size() > 1;
    }

    private void checkModuleContainer() {
        for (ViewGroup container : containerList.values()) {
            checkModuleContainer(container);
        }
    }

    /**
     * The views to drop are chosen now against the current top module, but removed later on a post
     * to the container's UI loop.
     */
    private void checkModuleContainer(final ViewGroup moduleContainer) {
        final Module currentModule = getCurrentModule();
        final List<View> clearViewList = new ArrayList<>();
        for (int i = 0; i < moduleContainer.getChildCount(); i++) {
            final View v = moduleContainer.getChildAt(i);
            // With an empty stack every child is marked for removal.
            if (currentModule == null || currentModule.view != v) {
                clearViewList.add(v);
            }
        }
        moduleContainer.post(new Runnable() {
            @Override
            public void run() {
                clearModuleContainer(moduleContainer, clearViewList);
            }
        });
    }

    private void clearModuleContainer(final ViewGroup moduleContainer, final List<View> clearViewList) {
        for(View v : clearViewList) {
            moduleContainer.removeView(v);
        }
    }

    /**
     * The animator is kept with its module so that backToPreviousModule can invert it.
     */
    private class StackInfo {

        @NonNull
        final Module module;

        @NonNull
        final ModuleAnimator animator;

        StackInfo(@NonNull Module module, @NonNull ModuleAnimator animator) {
            this.module = module;
            this.animator = animator;
        }
    }

}
