/*
 * Displays pen strokes from one or more local files named in the "localFile" extra as a
 * comma-separated list. The view is inflated from a stub and given the screen size, then a delayed
 * Handler message loads each listed part with loadOfflineStrokes and adds its strokes to the same
 * RendererView.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewStub;

import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.view.RendererView;

import kr.neolab.sdk.ink.structure.Stroke;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class RendererActivity extends NsActivity {
  @InjectView(R.id.renderer_view_stub)
  private ViewStub rendererStub;

  private RendererView rendererView;
  @InjectExtra("localFile")
  private String localFile;
  private String dataParts[];

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_renderer);
    rendererView = (RendererView) rendererStub.inflate();

    DisplayMetrics displayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    int width = displayMetrics.widthPixels;
    int height = displayMetrics.heightPixels;
    rendererView.setScreenSize(width, height);

    // A value of "a,b" yields two parts that are loaded and drawn one after another on the same
    // view.
    dataParts = localFile.split(",");
    if (dataParts == null) {
      new AlertDialog.Builder(this).setNeutralButton("确定", null).setMessage("没有获取到数据").show();
    } else {

      // draw the strokes of each file shortly after the view is laid out
      new Handler() {
        @Override
        public void handleMessage(Message msg) {
          for (String dataPart : dataParts) {
            Stroke strokes[] = loadOfflineStrokes(dataPart);
            // Each part that yields no strokes gets its own alert, so one bad file among several
            // still lets the others draw.
            if (strokes != null && strokes.length > 0) {
              rendererView.addStrokes(strokes);
            } else {
              new AlertDialog.Builder(RendererActivity.this)
                      .setNeutralButton("确定", null)
                      .setMessage("没有获取到数据").show();
            }
          }
        }
      }.sendEmptyMessageDelayed(1, 500);

    }

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_renderer, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    // noinspection SimplifiableIfStatement
    if (id == R.id.action_settings) {
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

}
