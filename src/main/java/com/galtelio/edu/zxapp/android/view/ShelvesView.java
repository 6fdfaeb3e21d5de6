/*
 * Grid that paints a shelf image under each row before drawing its items, so the items appear to
 * rest on shelves.
 */
package com.galtelio.edu.zxapp.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.galtelio.edu.zxapp.R;

public class ShelvesView extends GridView {
    private Bitmap shelveBitmap;


    public ShelvesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shelveBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_shelve);
    }

    /**
     * Shelf lines start at the bottom of the first visible row and repeat every first-child
     * height. Each bitmap is scaled to full width with its bottom edge on the line. With top -30,
     * child height 200 and view height 800, lines fall at 170, 370, 570, 770 and 970. Children are
     * drawn afterwards, so they sit on top.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        int count = getChildCount();
        if (count == 0) {
            super.dispatchDraw(canvas);
            return;
        }
        int top = 0;
        if (count > 0) {
            View v = getChildAt(0);
            top = v.getTop();
        }
        int drawWidth = shelveBitmap.getWidth();
        int drawHeight = shelveBitmap.getHeight();
        int childHeight = getChildAt(0).getMeasuredHeight();
        int w = getWidth();
        int h = getHeight() + childHeight;
        for (int i = top + childHeight; i < h; i += childHeight) {
            for (int k = 0; k < w; k+=drawWidth){
                canvas.drawBitmap(shelveBitmap, new Rect(0, 0, drawWidth, drawHeight), new Rect(0, i - drawHeight, w, i), null);
            }
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
    }
}
