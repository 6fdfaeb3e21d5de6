/*
 * Builds offline page zips and has NSPenBroadcastRecevie connect (request 1), then sync note
 * 3/27/601 (request 5) into OfflineFile's path. It then opens RendererActivity with a
 * comma-separated list of file names, draws its first view onto a bitmap canvas, and counts and
 * measures the lines. tearDown clears neolab.offline.dir so the folder does not carry into later
 * tests.
 */
package com.galtelio.edu.zxapp.pen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.galtelio.edu.zxapp.android.activity.RendererActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kr.neolab.sdk.pen.offline.OfflineFile;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;

/** RendererActivity (nothing in the app starts it) draws the offline pages the pen stand-in synced. */
@RunWith(RobolectricTestRunner.class)
public class RendererTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        System.clearProperty("neolab.offline.dir");
    }

    /**
     * Each zip holds one entry, page.stroke: one line per stroke, a hex colour and then
     * semicolon-separated points of four comma-separated numbers.
     */
    private void page(File dir, String name, String strokes) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, name)));
        zip.putNextEntry(new ZipEntry("page.stroke"));
        zip.write(strokes.getBytes("UTF-8"));
        zip.close();
    }

    /** What a pen screen sends NSPenBroadcastRecevie. */
    private void request(Intent intent) {
        // The action is set here, so callers only supply the request's extras.
        app.sendBroadcast(intent.setAction("NSPenBroadcastRecevie.NsRequest"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawsTheSyncedPagesScaledToTheView() throws Exception {
        File pen = folder.newFolder("pen");
        page(pen, "3_27_601_1_1500000000000.zip", "ff000000;10,10,300,1;30,40,300,2;60,80,300,3\n");
        page(pen, "3_27_601_2_1500000000100.zip", "ffff0000;5,5,500,4;6,6,500,5\n");
        System.setProperty("neolab.offline.dir", pen.getPath());
        // The synced copies go to a folder apart from the pen's, so the renderer reads what the
        // sync wrote.
        OfflineFile.setOfflineFilePath(folder.newFolder("synced").getPath());
        request(new Intent().putExtra("action_request", 1).putExtra("macAddress", "9C:7B:D2:A0:00:01"));
        // The int array names section, owner and note, matching the first three numbers of both
        // zip names.
        request(new Intent().putExtra("action_request", 5).putExtra("offinedata_sync", new int[]{3, 27, 601}));

        RendererActivity activity = Robolectric.buildActivity(RendererActivity.class, new Intent(app, RendererActivity.class)
                .putExtra("localFile", "3_27_601_1_1500000000000.zip,3_27_601_2_1500000000100.zip,3_27_601_3_0.zip")).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After 500 ms of looper time exactly one alert shows, although the list names three
        // files.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        assertEquals("没有获取到数据", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        View renderer = layout.getChildAt(0);
        // The bitmap is as large as the laid-out renderer, so drawn coordinates can be divided by
        // its size.
        Canvas canvas = new Canvas(Bitmap.createBitmap(renderer.getWidth(), renderer.getHeight(), Bitmap.Config.ARGB_8888));
        renderer.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        // Five lines are drawn over the two pages' strokes.
        assertEquals(5, drawn.getLinePaintHistoryCount());
        ShadowCanvas.LinePaintHistoryEvent far = drawn.getDrawnLine(2);
        // The third line's end point divided by the view's width and height reaches 1 on at least
        // one axis: the drawing is scaled so it meets the view's edge.
        assertEquals(1f, Math.max(far.stopX / renderer.getWidth(), far.stopY / renderer.getHeight()), 0.001f);
    }
}
