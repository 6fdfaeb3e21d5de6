/*
 * Shows an answer-sheet image full screen with the marking results drawn on top. The JSON
 * "MarkingInfo" intent extra gives the image path and a judgeResult array. Parsing must run before
 * loading, because parseMarkings sets the imagePath field as a side effect. Volley loads the image
 * through the shared bitmap cache, and the loaded bitmap is copied and overlaid with icons or
 * boxed text, one marking at a time. The result is handed to TrackingImageAttacher. Tapping the
 * image closes the screen, and a load failure closes it one second after a toast.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.galtelio.edu.commons.cache.CacheManager;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.activity.tracking.TrackingImageAttacher;
import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.model.MarkingInfo;
import com.galtelio.edu.zxapp.util.AppLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingGalleryActivity extends Activity implements View.OnClickListener {
    private Context context;
    private ImageView trackingView;
    private Intent intent;
    private String imagePath;
    /**
     * Parsed marking list, read by drawMarkings once the image arrives.
     */
    private ArrayList<MarkingInfo> markings;
    private ProgressBar progressBar;
    private RequestQueue imageQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and the fullscreen flag are set before setContentView, which
        // requestWindowFeature requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking_gallery);
        context = this;
        trackingView = (ImageView) findViewById(R.id.iv_tracking);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        trackingView.setOnClickListener(this);
        // Parsing and loading are posted to the view's queue, so they start after onCreate
        // returns. Inside, parseMarkings must run first, since it assigns the imagePath passed to
        // loadImage.
        trackingView.post(new Runnable() {
            @Override
            public void run() {
                intent = getIntent();
                markings = parseMarkings(intent.getStringExtra("MarkingInfo"));
                loadImage(imagePath);
            }
        });
    }

    // 解析阅卷信息
    private ArrayList<MarkingInfo> parseMarkings(String data) {
        ArrayList<MarkingInfo> markings = new ArrayList<MarkingInfo>();
        try {
            // A missing or malformed extra lands in the outer catch, giving an empty list and
            // leaving imagePath unset.
            JSONObject json = new JSONObject(data);
            imagePath = json.getString("imgpath");
            // Every marking records the same image path.
            JSONArray array =  json.getJSONArray("judgeResult");
            for(int i=0;i<array.length();i++) {
                JSONObject item = array.getJSONObject(i);
                // The type, x and y fields are required; a failure on any of them stops parsing,
                // and the markings added so far are returned.
                String type = item.getString("type");
                float locate_x = (float) item.getDouble("x");
                float locate_y = (float) item.getDouble("y");
                String text = null;
                String bigLog= null;
                // The text and bigLog fields are optional; a missing one is logged as a warning
                // and stays null.
                try {
                    text = item.getString("text");
                } catch (JSONException e) {
                    AppLogger.warn("err", e);
                }
                try {
                    bigLog = item.getString("bigLog");
                } catch (JSONException e) {
                    AppLogger.warn("err", e);
                }
                Log.d("parsejson", "imagePath : "+imagePath);
                Log.d("parsejson", "type : "+type);
                Log.d("parsejson", "bigLog : "+bigLog);
                Log.d("parsejson", "locate_x : "+locate_x);
                Log.d("parsejson", "locate_y : "+locate_y);
                markings.add(new MarkingInfo(imagePath, type, bigLog, text, locate_x, locate_y));
            }
        }
        catch(Exception e) {
            AppLogger.error("err", e);
        }
        return markings;
    }

    // 对试题加上批阅信息
    private void drawMarkings(ImageView iv, Bitmap bitmap) {
        // An empty path only raises an alert, and drawing still goes on.
        if (TextUtils.isEmpty(imagePath)) {
            AlertHelper.showAlert(context, "非法URL路径");
        }

        // Canvas needs a mutable bitmap, so the loaded image is drawn onto a fresh ARGB_8888
        // bitmap of the same size, and the loaded bitmap is left unchanged.
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);

        // 用于绘制自定义图形的画笔
        Paint paint = new Paint();
        // One red paint at text size 15 is shared by every marking; drawFontMarking switches it to
        // STROKE and back to FILL.
        paint.setAntiAlias(true);
        paint.setTextSize(15);
        paint.setColor(Color.RED);
        // 绘制原图
        canvas.drawBitmap(bitmap, 0, 0, paint);

        // 绘制批阅结果信息
        for(MarkingInfo item : markings) {
            // A marking without a type alerts and is skipped, so the others are still drawn.
            if (TextUtils.isEmpty(item.getType())) {
                AlertHelper.showAlert(context, "图片参数错误");
                continue;
            }

            drawMarking(canvas, paint, item);

        }
        iv.setImageBitmap(newBitmap);

    }

    // 通过图片路径URL加载图片
    private void loadImage(final String url) {
        // A new Volley request queue is made on each call and kept in imageQueue so onDestroy can
        // stop it. The url can be null if parsing failed.
        trackingView.post(new Runnable() {
            @Override
            public void run() {
                ImageLoader.ImageListener listener = createImageListener(trackingView, 0, 0);
                // The screen's own request queue, stopped in onDestroy.
                imageQueue = Volley.newRequestQueue(TrackingGalleryActivity.this);
                ImageLoader imageLoader = new ImageLoader(imageQueue, CacheManager.getBitmapCache());
                imageLoader.get(url, listener);
            }
        });
    }

    /**
     * Both image ids are 0 at the only call site, so neither fallback image is ever set from
     * there.
     */
    public ImageLoader.ImageListener createImageListener(final ImageView imageView, final int defaultImage, final int errorImage) {
        return new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AlertHelper.showShortToast(context, "网络不给力，加载失败");
                // The delayed run hides the progress bar and closes the screen one second after
                // the toast.
                getWindow().getDecorView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        finish();
                    }
                }, 1000);
                if (errorImage != 0) {
                    imageView.setImageResource(errorImage);
                }
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                Bitmap bitmap = response.getBitmap();
                // Volley's ImageLoader can first call this immediately with a null bitmap when the
                // image is not cached. The progress bar stays up until a call that carries a real
                // bitmap.
                if (bitmap != null) {
                    progressBar.setVisibility(View.GONE);
                    drawMarkings(imageView, bitmap);
                    // The scale type is switched to MATRIX right before TrackingImageAttacher is
                    // given the view.
                    trackingView.setScaleType(ImageView.ScaleType.MATRIX);
                    new TrackingImageAttacher(trackingView);
                } else if (defaultImage != 0) {
                    imageView.setImageResource(defaultImage);
                }
            }
        };
    }

    /**
     * "error" and "wrong" share one image, and "font" draws a text box instead. An icon is scaled
     * to 40x40 px, or 140x140 px when bigLog is set. For example, an 80 px drawable scales by 0.5.
     * It is drawn with its top-left at (x, y), truncated to int. Any other type draws nothing.
     */
    private void drawMarking(Canvas canvas, Paint paint, MarkingInfo item) {
        Bitmap bgBitmap = null;
        Matrix matrix;
        int markWidth = 40;
        int markHeight= 40;
        switch (item.getType()) {
            case "font" :
                drawFontMarking(canvas, paint, item);
                return;

            case "error":
            case "wrong"  :
                // Each mark drawable must be a BitmapDrawable for this cast to succeed.
                bgBitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.mark_error)).getBitmap();
                break;

            case "wright" :
                bgBitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.mark_wright)).getBitmap();
                break;

            case "right"  :
                bgBitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.mark_right)).getBitmap();
                break;

            case "help"   :
                bgBitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.mark_help)).getBitmap();
                break;

            default:
                return;
        }

        matrix = new Matrix();
        if(TextUtils.isEmpty(item.getBigLog())) {
            markWidth = 40;
            markHeight = 40;
            matrix.postScale(markWidth * 1f / bgBitmap.getWidth(), markHeight * 1f / bgBitmap.getHeight());
        }
        else {
            markWidth = 140;
            markHeight = 140;
            matrix.postScale(markWidth * 1f / bgBitmap.getWidth(), markHeight * 1f / bgBitmap.getHeight());
        }

        // Filtering is on, so the scaled icon is smoothed. The scaled copy replaces bgBitmap
        // before drawing.
        bgBitmap = Bitmap.createBitmap(bgBitmap, 0, 0,
                bgBitmap.getWidth(), bgBitmap.getHeight(), matrix, true);
        // The x and y values are pixel positions on the loaded image, not on the screen.
        canvas.drawBitmap(bgBitmap, (int)item.getX(), (int)item.getY(), paint);
    }

    private void drawFontMarking(Canvas canvas, Paint paint, MarkingInfo item) {
        float left = item.getX();
        float top = item.getY();
        // Empty text gives a zero width; the size and position are still worked out, but nothing
        // is drawn.
        float w = TextUtils.isEmpty(item.getText()) ? 0 : paint.measureText(item.getText());
        Paint.FontMetrics fm = paint.getFontMetrics();
        float h = fm.bottom - fm.top;
        int padding = 3;

        // The box is the text width plus 6 px wide and the font height plus 4 px tall.
        float right = left+w+ 2*padding;
        float bottom = top+h+ 2*(padding-1);
        float diffW = canvas.getWidth() - right;
        float diffH = canvas.getHeight() - bottom;
        // A box past the right edge is shifted left by the overflow plus 3. For example, on a 300
        // px canvas, a left of 280 and a text width of 30 give a right of 316, an overflow of -16,
        // and a new left and right of 261 and 297.
        if (diffW < 0) {
            left = left + diffW - padding;
            right = right + diffW - padding;
        }
        // A box past the bottom edge is shifted up by the overflow plus 2, in the same way.
        if (diffH < 0) {
            top = top + diffH - (padding - 1);
            bottom = bottom + diffH - (padding - 1);
        }

        if(!TextUtils.isEmpty(item.getText())) {
            RectF rect = new RectF((int)left, (int)top, (int)right, (int)bottom);
            Log.d("TrackingGallery", "rect x : "+left);
            Log.d("TrackingGallery", "rect y : "+top);
            Log.d("TrackingGallery", "rect right x : "+(int)right);
            Log.d("TrackingGallery", "rect bottom y : "+(int)bottom);
            Log.d("TrackingGallery", "bitmap right x : "+canvas.getWidth());
            Log.d("TrackingGallery", "bitmap bottom y : "+canvas.getHeight());
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(rect, 5, 5, paint);
            paint.setStyle(Paint.Style.FILL);
            // The text starts 3 px inside the box, with its baseline 2 px above the font height
            // below the top.
            canvas.drawText(item.getText(), left + padding, top + h -2, paint);
        }
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    protected void onDestroy() {
        // The queue exists only once loadImage has run, so it may still be null here.
        if (imageQueue != null) {
            imageQueue.stop();
        }
        super.onDestroy();
    }
}
