/*
 * A LinearLayout that switches between shown and GONE, running an animation loaded from a resource
 * before it hides. The android:duration attribute sets the animation length, and 300 ms is used
 * when the attribute is absent. The visible flag holds the intended state and changes as soon as
 * toggle runs. When the animation ends, the listener reads that flag and hides the view only if it
 * was not shown again meanwhile. The flag goes through SavedState as 1 or 0 and is restored as
 * VISIBLE or GONE.
 */
package com.LorsaNia.zongi;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    /**
     * Intended state rather than current state; it can be false while the hide animation still
     * keeps the view on screen.
     */
    private boolean visible = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        duration = styledAttrs.getInt(R.styleable.SlidingPanel_android_duration, 300);
        styledAttrs.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(animationListener);
        // INVISIBLE and GONE both count as hidden here, so a panel declared either way is made
        // VISIBLE on its first toggle.
        visible = (getVisibility() == View.VISIBLE);
    }

    // Shows the panel, or fades it out when it is shown.
    public void toggle() {
        if (visible) {
            // The view stays visible during the animation; animationListener sets it to GONE at
            // the end.
            startAnimation(fadeAnimation);
        } else {
            // Cancels a hide animation that may still be running, so the panel does not vanish
            // right after being shown.
            clearAnimation();
            setVisibility(View.VISIBLE);
        }
        // Flipped after the branch, so the listener sees the new value when the animation ends.
        visible = !visible;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final SavedState savedState = new SavedState(super.onSaveInstanceState());
        savedState.state = visible ? 1 : 0;
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        // The cast assumes the Parcelable came from onSaveInstanceState above.
        final SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        visible = (savedState.state != 0);
        // GONE instead of INVISIBLE, so a restored hidden panel takes up no layout space.
        setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // Hides the panel once the animation has ended, unless it was shown again meanwhile.
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(final Animation animation) {
        }

        @Override
        public final void onAnimationEnd(final Animation animation) {
            if (!visible) setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(final Animation animation) {
        }
    };

    /**
     * Carries the visible flag as an int next to the superclass state; the parent state is written
     * first and then the int, and the read order must match.
     */
    static class SavedState extends BaseSavedState {
        int state;

        /**
         * Parcelable needs this to rebuild SavedState from a parcel after a process or
         * configuration restart.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public final SavedState createFromParcel(final Parcel in) {
                return new SavedState(in);
            }

            @Override
            public final SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };

        SavedState(final Parcelable superState) {
            super(superState);
        }

        private SavedState(final Parcel in) {
            super(in);
            // Read after super(in) to mirror the order used in writeToParcel.
            state = in.readInt();
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(state);
        }
    }
}
