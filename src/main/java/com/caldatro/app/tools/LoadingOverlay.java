/*
 * Shows a progress indicator over a given container by fading the whole container in and out. The
 * constructor inflates the progress layout, picks a light or dark backdrop and spinner drawable,
 * adds it to fill the container, and leaves the container invisible. show and hide set the shown
 * flag at once and start an animation. The container's visibility changes only when that animation
 * ends, so isShown reports the requested state rather than what is on screen.
 */
package com.caldatro.app.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.caldatro.monarch.workerapp.R;

public class LoadingOverlay {

    /**
     * Each animation's end listener sets the container's final visibility, so the container only
     * changes state when an animation completes.
     */
    private Animation fadeInAnimation, fadeOutAnimation;
    private Context context;
    private ViewGroup container;
    /**
     * True selects the semi-transparent white backdrop and the logged spinner drawable; false
     * selects the black backdrop and the unlogged drawable.
     */
    private boolean light;
    private boolean shown;

    public LoadingOverlay(ViewGroup container, boolean light) {
        this.context = container.getContext();
        this.container = container;
        this.light = light;
        initView();
    }

    private void initView() {
        fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Nothing to be done
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                container.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Nothing to be done
            }
        });
        fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Nothing to be done
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                container.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Nothing to be done
            }
        });
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated without a parent, so it gets its layout size from the addView call
        // below.
        View modal = inflater.inflate(R.layout.custom_progress_dialog, null);
        shown = false;
        // The overlay starts hidden and stays hidden until show is called.
        container.setVisibility(View.INVISIBLE);
        LinearLayout layout = modal.findViewById(R.id.customProgressLayout);
        ProgressBar progressBar = modal.findViewById(R.id.customProgressBar);
        if (light) {
            layout.setBackgroundColor(ContextCompat.getColor(context, R.color.ProgressAlphaWhite));
            progressBar.setIndeterminateDrawable(ContextCompat.getDrawable(context, R.drawable.custom_progress_bar_logged));
        } else {
            layout.setBackgroundColor(ContextCompat.getColor(context, R.color.ProgressAlphaBlack));
            progressBar.setIndeterminateDrawable(ContextCompat.getDrawable(context, R.drawable.custom_progress_bar_unlogged));
        }
        // MATCH_PARENT in both directions makes the progress layout cover the whole container.
        container.addView(modal, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public boolean isShown() {
        return shown;
    }

    public void show() {
        // The flag is set before the fade-in runs, so isShown already returns true while the
        // container is still fading in.
        shown = true;
        container.startAnimation(fadeInAnimation);
    }

    public void hide() {
        shown = false;
        container.startAnimation(fadeOutAnimation);
    }
}
