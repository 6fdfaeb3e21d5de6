/*
 * Adds pinch-zoom and pan to an image view through PhotoViewAttacher and passes each single tap on
 * to the view's own click handling.
 */
package com.galtelio.edu.zxapp.android.activity.tracking;

import android.view.View;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Pinch-zoom and pan for the marked answer sheet. The attacher takes every touch of the image
 * view, so a single tap is handed back to the view as a click.
 */
public class TrackingImageAttacher extends PhotoViewAttacher {

    public TrackingImageAttacher(ImageView imageView) {
        super(imageView);
        setOnViewTapListener(new OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                // performClick runs whatever OnClickListener the image view has; with none set,
                // the tap does nothing.
                view.performClick();
            }
        });
    }
}
