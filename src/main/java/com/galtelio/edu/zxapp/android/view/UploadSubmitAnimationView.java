/*
 * Drives a two-stage upload-then-submit indicator by wrapping an UploadSubmitProgressView (child
 * 0) and an ImageView (child 1), turning progress values into phase changes and animations. When
 * the first bar reaches 100, the phase moves to 2 and the bar slides left by one icon spacing.
 * When the second bar reaches 100, the phase moves to 3, the bar bounces further left, and a
 * finish animation fades the bar and enlarges the image. submit() jumps straight to the slid
 * position without animating, and the submitted flag then changes when margins are reset.
 */
package com.galtelio.edu.zxapp.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galtelio.edu.zxapp.R;

/**
 * 上传提交动画View
 */
public class UploadSubmitAnimationView extends RelativeLayout {
    /**
     * Both child references are filled in onAttachedToWindow, so every method below that uses them
     * needs the view to be attached first.
     */
    private UploadSubmitProgressView progressView;
    private ImageView imageView;
    private UploadSubmitListener listener;
    /**
     * Set by submit(); from then on setSecondProgress and setError keep the left-margin offset
     * until the second bar reaches 100.
     */
    private boolean submitted;

    public UploadSubmitAnimationView(Context context) {
        super(context);
    }

    public UploadSubmitAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public UploadSubmitAnimationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Relies on child order: child 0 must be the progress view and child 1 the image,
        // otherwise these casts throw ClassCastException.
        progressView = (UploadSubmitProgressView) getChildAt(0);
        imageView = (ImageView) getChildAt(1);
    }

    /**
     * Puts the bar straight into the state a finished slide leaves: first bar full, phase 2, and a
     * negative left margin of getMoveDistance() in place of the translate animation, so
     * onSlideFinished is not called.
     */
    public void submit() {
        submitted = true;
        progressView.setFirstProgress(100);
        progressView.setPhase(2);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(progressView.getMoveDistance(), 0, 0, 0);
        progressView.setLayoutParams(params);
    }

    public void setUploadSubmitListener(UploadSubmitListener listener) {
        this.listener = listener;
    }

    public void setError(boolean error) {
        // After submit() the left margin is what holds the bar in its shifted place, so it is
        // cleared only when phase 2 came without submit().
        if (progressView.getPhase() == 2 && !submitted) {
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 0);
            progressView.setLayoutParams(params);
        }
        progressView.setError(error);
    }

    public int getFirstProgress() {
        return progressView.getFirstProgress();
    }

    public int getSecondProgress() {
        return progressView.getSecondProgress();
    }

    public void setFirstProgress(int progress) {
        // Updates are ignored once the first bar is at 100, which includes after submit(), so a
        // repeated 100 does not restart the slide.
        boolean finished = getFirstProgress() == 100;
        if (!finished) {
            // Any positive value colours the pen icon by moving to phase 1; zero or negative
            // values leave the phase as it is.
            if (progress > 0) {
                progressView.setPhase(1);
            }
            // Values above 100 are clamped, so 150 becomes 100 and still triggers the slide below.
            if (progress > 100) {
                progress = 100;
            }
            progressView.setFirstProgress(progress);

            // Exactly 100 marks phase 2, which colours the phone icon, and then starts the slide
            // animation.
            if (progress == 100) {
                progressView.setPhase(2);
                slideOut();
            }
        }
    }

    public void setSecondProgress(int progress) {
        // Ignored once the second bar is full, so a repeated 100 does not restart the bounce and
        // finish animations.
        boolean finished = getSecondProgress() == 100;
        if (!finished) {
            if (progress > 100) {
                progress = 100;
            }
            // The margin is cleared before the bounce because bounceOut translates from
            // moveDistance to 1.5 times it; a submitted margin of moveDistance left in place would
            // shift the bar twice. While submitted and below 100, the margin is kept so the bar
            // stays shifted.
            if (!submitted || progress == 100) {
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, 0);
                progressView.setLayoutParams(params);
            }
            progressView.setSecondProgress(progress);

            if (progress == 100) {
                // Phase 3 colours the robot icon before the bounce starts.
                progressView.setPhase(3);
                bounceOut();
            }
        }
    }

    /**
     * Both callbacks run from animation listeners: onSlideFinished when slideOut's translation
     * ends, onFinished when the image's finish animation ends.
     */
    public interface UploadSubmitListener {
        void onSlideFinished();

        void onFinished();
    }

    /**
     * Animates the bar left by one icon spacing over 750 ms; fillAfter keeps it there while its
     * layout margin stays 0.
     */
    public void slideOut() {
        final int moveDistance = progressView.getMoveDistance();
        TranslateAnimation moveAnim = new TranslateAnimation(0, moveDistance, 0, 0);
        moveAnim.setDuration(750);
        moveAnim.setFillAfter(true);
        // Overshoots, then settles: the fraction rises as 2t to 1.6 at t = 0.8, then falls as -3t
        // + 4 back to 1.0 at t = 1. The bar therefore travels 60% past its target before
        // returning.
        moveAnim.setInterpolator(new Interpolator() {
            @Override
            public strictfp float getInterpolation(float t) {
                if (t <= 0.8f) {
                    return 2 * t;
                } else {
                    return -3 * t + 4;
                }
            }
        });
        moveAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (listener != null) {
                    listener.onSlideFinished();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        progressView.startAnimation(moveAnim);
    }

    /**
     * Moves the bar from the slid offset to 1.5 times it with a bouncing ease. Shifting by one and
     * a half icon spacings puts the third icon midway between where the first and second icons
     * sat, e.g. centres at 120 and 960 put it at 540.
     */
    public void bounceOut() {
        final int moveDistance = progressView.getMoveDistance();
        TranslateAnimation moveAnim = new TranslateAnimation(moveDistance, moveDistance * 1.5f, 0, 0);
        moveAnim.setDuration(750);
        moveAnim.setFillAfter(true);
        moveAnim.setInterpolator(new BounceInterpolator());
        moveAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The next startAnimation on the bar replaces this translation and its fill-after
                // transform, so the final offset is written into the margin to keep the bar where
                // the bounce left it.
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.setMargins((int) (moveDistance * 1.5f), 0, 0, 0);
                progressView.setLayoutParams(params);
                playFinishAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        progressView.startAnimation(moveAnim);
    }

    /**
     * Hides the robot drawable in the bar while keeping its circle, then runs two one-second
     * animations together: the bar fades out while the image fades from half to full opacity and
     * grows to 1.6 times about its centre.
     */
    private void playFinishAnimation() {
        progressView.setDrawThirdlyImage(false);
        progressView.invalidate();

        // 使进度条消失
        Animation fadeoutAnim = new AlphaAnimation(1.0f, 0.0f);
        fadeoutAnim.setDuration(1000);
        fadeoutAnim.setFillAfter(true);
        progressView.startAnimation(fadeoutAnim);

        // 使小机器人图标渐显并放大
        AnimationSet animationSet = new AnimationSet(false);
        // A duration set on the AnimationSet is applied to both child animations added below.
        animationSet.setDuration(1000);
        animationSet.setFillAfter(true);
        AlphaAnimation fadeinAnim = new AlphaAnimation(0.5f, 1.0f);
        animationSet.addAnimation(fadeinAnim);
        ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 1.6f, 1.0f, 1.6f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animationSet.addAnimation(scaleAnim);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The image is swapped and the listener notified only after the grow animation
                // ends; fillAfter keeps the enlarged, opaque state.
                imageView.setImageResource(R.drawable.ico_robot_bigsmile);
                if (listener != null) {
                    listener.onFinished();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        imageView.startAnimation(animationSet);
    }
}
