/*
 * Adapter that serves both as a view Animation listener and as an Animator listener, leaving
 * subclasses a single abstract onAnimationEnd to implement. Both end callbacks route to it, while
 * the start, repeat and cancel callbacks do nothing.
 */
package ru.dalviza.sotalcloud.Utility.View;

import android.animation.Animator;
import android.view.animation.Animation;

public abstract class SimpleAnimationListener implements Animation.AnimationListener, Animator.AnimatorListener {

    public SimpleAnimationListener() {

    }

    public abstract void onAnimationEnd();

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        onAnimationEnd();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animator animator) {

    }

    @Override
    public void onAnimationEnd(Animator animator) {
        onAnimationEnd();
    }

    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }

}
