/*
 * Draws its image clipped to a circle, with an optional ring around it. onDraw renders the
 * drawable into an offscreen layer, then draws a cached oval mask over it with a DST_IN transfer
 * mode so only pixels under the oval survive; after the layer is restored the ring is stroked on
 * top. Border width and colour come from XML attributes, and setUseDefaultStyle switches back to
 * plain ImageView drawing.
 */
package com.galtelio.edu.zxapp.android.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galtelio.edu.zxapp.R;

public class CircleImageView extends ImageView {

    /**
     * Shared by every instance; DST_IN keeps the already drawn image only where the mask is
     * opaque.
     */
    private static final Xfermode maskXfermode;
    static {
        maskXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    }

    private Bitmap maskBitmap;
    private Paint paint;

    private int borderWidth = 10;
    private int borderColor = Color.parseColor("#f2f2f2");
    
    private boolean useDefaultStyle=false;

    /**
     * This constructor reads no attributes, so the border width stays 10 px and the colour keeps
     * its field default.
     */
    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircularImage);
        borderColor = a.getColor(R.styleable.CircularImage_circular_border_color, borderColor);
        float density = context.getResources().getDisplayMetrics().density;
        // The fallback is 2 dp rounded to whole pixels, e.g. density 1.5 gives (int)(3 + 0.5) = 3.
        borderWidth = a.getDimensionPixelOffset(R.styleable.CircularImage_circular_border_width, (int) (density * 2 + 0.5f));
        a.recycle();
    }
    
    public void setUseDefaultStyle(boolean useDefaultStyle) {
		this.useDefaultStyle = useDefaultStyle;
	}

    @Override
    protected void onDraw(Canvas canvas) {
        if(useDefaultStyle) {
        	super.onDraw(canvas);
        } else {
	    	Drawable drawable = getDrawable();
	        // Null drawables, recycled bitmaps and nine-patch drawables draw nothing at all, not
	        // even the ring.
	        if (drawable == null) {
	            return;
	        }
	        if (drawable instanceof BitmapDrawable) {
	            BitmapDrawable bd = (BitmapDrawable) drawable;
	            Bitmap bitmap = bd.getBitmap();
	            if (bitmap.isRecycled()) {
	                return;
	            }
	        }
	        if (drawable instanceof NinePatchDrawable) {
	            return;
	        }
	        if (paint == null) {
	            paint = new Paint();
	            paint.setFilterBitmap(false);
	            paint.setAntiAlias(true);
	            paint.setXfermode(maskXfermode);
	        }
	        int width = getWidth();
	        int height = getHeight();
	        // The layer isolates the image so the mask's DST_IN affects only it and not what is
	        // already behind the view; restoreToCount below merges it back.
	        int sc = canvas.saveLayer(0, 0, width, height, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
	        // Bounds cover the whole view, so the image is stretched to fill it.
	        drawable.setBounds(0, 0, width, height);
	        drawable.draw(canvas);
	        // The mask is built on first draw and reused while it is whole and of the view's size.
	        if (maskBitmap == null || maskBitmap.isRecycled() || maskBitmap.getWidth() != width || maskBitmap.getHeight() != height) {
	            maskBitmap = createMask(width, height);
	        }
	        canvas.drawBitmap(maskBitmap, 0f, 0f, paint);
	        canvas.restoreToCount(sc);
	        // Drawn after the restore so the ring is not cut away by the mask.
	        drawBorder(canvas, width, height);
        }
        
    }

    private void drawBorder(Canvas canvas, int width, int height) {
        if (borderWidth == 0) {
            return;
        }
        Paint borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);
        // Centre and radius both come from width, so the ring fits the width; with width 100 and
        // border 4 the radius is 48 and the stroke, centred on it, spans 46 to 50 from the centre.
        canvas.drawCircle(width >> 1, height >> 1, (width - borderWidth) >> 1, borderPaint);
    }

    public Bitmap createMask(int width, int height) {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        // The oval is inset by borderWidth - 3 on each side and drawn with a default opaque paint;
        // for width 100 and border 4 it reaches 49 from the centre, so its edge lies under the
        // ring's stroke.
        canvas.drawOval(new RectF(borderWidth - 3, borderWidth - 3, width - borderWidth + 3, height - borderWidth + 3), paint);
        return bmp;
    }
}
