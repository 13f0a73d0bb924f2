/*
 * Holds a pair of show and hide animations for a Module plus a reverse pair, built by factory
 * methods for slide from left, slide from right, fade, or none. show and hide start an animation
 * on the module's view; only show runs the registered complete handlers, either when its animation
 * ends or at once when there is no module or animation. invert builds a new animator with the
 * forward and reverse pairs swapped and no handlers.
 */
package ru.dalviza.sotalcloud.Menu.Controller;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ru.dalviza.sotalcloud.Menu.Module.Module;
import ru.dalviza.sotalcloud.R;
import ru.dalviza.sotalcloud.Utility.View.SimpleAnimationListener;

public class ModuleAnimator {

    /**
     * Leaves every animation null, so show runs its handlers at once.
     */
    public static ModuleAnimator createNone(final Context context) {
        return new ModuleAnimator();
    }

    public static ModuleAnimator createLeft(final Context context) {
        final ModuleAnimator animator = new ModuleAnimator();
        animator.appearAnimation = loadAnimation(context, R.anim.move_from_left);
        animator.disappearAnimation = loadAnimation(context, R.anim.move_to_right);
        animator.invertAppearAnimation = loadAnimation(context, R.anim.move_from_right);
        // The reverse pair uses the same resources as createRight's forward pair, so an inverted
        // left animator plays like a right one.
        animator.invertDisappearAnimation = loadAnimation(context, R.anim.move_to_left);
        return animator;
    }

    public static ModuleAnimator createRight(final Context context) {
        final ModuleAnimator animator = new ModuleAnimator();
        animator.appearAnimation = loadAnimation(context, R.anim.move_from_right);
        animator.disappearAnimation = loadAnimation(context, R.anim.move_to_left);
        animator.invertAppearAnimation = loadAnimation(context, R.anim.move_from_left);
        animator.invertDisappearAnimation = loadAnimation(context, R.anim.move_to_right);
        return animator;
    }

    public static ModuleAnimator createFadeIn(final Context context) {
        final ModuleAnimator animator = new ModuleAnimator();
        animator.appearAnimation = loadAnimation(context, R.anim.fade_in);
        animator.disappearAnimation = loadAnimation(context, R.anim.fade_out);
        // The reverse pair repeats the forward resources, so invert changes nothing for a fade.
        animator.invertAppearAnimation = loadAnimation(context, R.anim.fade_in);
        animator.invertDisappearAnimation = loadAnimation(context, R.anim.fade_out);
        return animator;
    }

    @Nullable
    private static Animation loadAnimation(@NonNull final Context context, @Nullable final Integer animResId) {
        if (animResId == null) {
            return null;
        }

        return AnimationUtils.loadAnimation(context, animResId);
    }

    /**
     * Handlers are never removed, so each of them runs after every show.
     */
    private final List<Runnable> completeHandlerList = new ArrayList<>();

    private Animation appearAnimation;
    private Animation disappearAnimation;
    private Animation invertAppearAnimation;
    private Animation invertDisappearAnimation;

    public void addCompleteHandler(@NonNull final Runnable handler) {
        completeHandlerList.add(handler);
    }

    public void show(@Nullable final Module module) {
        final SimpleAnimationListener animationListener = new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd() {
                runCompleteHandlers();
            }
        };
        runAnimation(appearAnimation, module, animationListener);
    }

    public void hide(@Nullable final Module module) {
        // The end callback is empty, so a hide never runs the complete handlers.
        final SimpleAnimationListener animationListener = new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd() {

            }
        };
        runAnimation(disappearAnimation, module, animationListener);
    }

    private void runAnimation(@Nullable final Animation animation, @Nullable final Module module, @NonNull final Animation.AnimationListener animationListener) {
        if (module == null || animation == null) {
            // Nothing is started; the end callback is called directly with a null animation, so
            // completion still happens.
            animationListener.onAnimationEnd(null);
            return;
        }

        // setAnimationListener replaces any listener set earlier on this shared Animation
        // instance, so only the latest call's callback fires.
        animation.setAnimationListener(animationListener);
        module.view.startAnimation(animation);
    }

    private void runCompleteHandlers() {
        for (final Runnable handler : completeHandlerList) {
            handler.run();
        }
    }

    @NonNull
    public ModuleAnimator invert() {
        // The new animator keeps the same Animation objects but starts with an empty handler list.
        final ModuleAnimator inverted = new ModuleAnimator();
        inverted.appearAnimation = invertAppearAnimation;
        inverted.disappearAnimation = invertDisappearAnimation;
        inverted.invertAppearAnimation = appearAnimation;
        inverted.invertDisappearAnimation = disappearAnimation;
        return inverted;
    }
}
