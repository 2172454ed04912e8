/*
 * Holds a slide's settings until start(), which builds a new ObjectAnimator on translationX or
 * translationY from the start value to the end value. The listener is read at that moment, so
 * setters called later affect only the next start().
 */
package com.ixlavio.SubTrans.dict;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Slides a view along X or Y by animating its translation from a start to an end value.
 */
public class SlideAnimator {

    /**
     * X animates translationX, Y animates translationY.
     */
    public enum Property { X, Y }

    public interface OnEndListener {
        void onEnd();
    }

    private final int duration;
    /**
     * Used when setProperty is never called.
     */
    private Property property = Property.Y;
    /**
     * Offsets in pixels from the view's laid-out position, where 0 is that position.
     */
    private float startValue;
    private float endValue;
    private OnEndListener onEndListener;

    public SlideAnimator(int duration) {
        this.duration = duration;
    }

    public void setProperty(Property property) {
        this.property = property;
    }

    public void setStartValue(float startValue) {
        this.startValue = startValue;
    }

    public void setEndValue(float endValue) {
        this.endValue = endValue;
    }

    public void setOnEndListener(OnEndListener onEndListener) {
        this.onEndListener = onEndListener;
    }

    public void start(View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view,
                property == Property.X ? View.TRANSLATION_X : View.TRANSLATION_Y, startValue, endValue);
        animator.setDuration(duration);
        // The listener is attached only when one is set; onAnimationEnd also fires when the
        // animation is cancelled.
        if (onEndListener != null) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    onEndListener.onEnd();
                }
            });
        }
        animator.start();
    }
}
