/*
 * Shows a grid of avatar images loaded from the app's assets and uploads the key of the one the
 * user taps as the student's head image. loadHeadImages builds the list once in onCreate: boy or
 * girl faces chosen by the optional sex extra, followed by the common faces. The adapter, the
 * touch listener and uploadHead all index that same list by position, with the position carried as
 * each image's tag. On success the image key goes back to the caller in the "head" extra.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.inject.Inject;
import com.galtelio.edu.commons.client.RequestException;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.activity.segments.face.BoyFaceSource;
import com.galtelio.edu.zxapp.android.activity.segments.face.CommonFaceSource;
import com.galtelio.edu.zxapp.android.activity.segments.face.FaceSourceReader;
import com.galtelio.edu.zxapp.android.activity.segments.face.GirlFaceSource;
import com.galtelio.edu.zxapp.android.activity.segments.face.StudentStyleProvider;
import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.android.controls.LoadingDialog;
import com.galtelio.edu.zxapp.api.AccountApi;
import com.galtelio.edu.zxapp.commons.http.HttpAsyncTask;
import com.galtelio.edu.zxapp.commons.http.HttpResponse;
import com.galtelio.edu.zxapp.util.AppLogger;
import com.galtelio.edu.zxapp.util.AssetBitmapLoader;
import com.galtelio.edu.zxapp.util.ImageKeys;
import com.galtelio.edu.zxapp.util.UserSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class ModifyHeadImageActivity extends RoboForActionBarActivity {

    private LoadingDialog progressDialog;
    @InjectView(R.id.grid_view)
    private GridView gridView;
    @InjectExtra("studentId")
    private String studentId;
    @InjectExtra(value = "sex", optional = true)
    private String sex;
    /**
     * Asset paths in grid order. It is set once in onCreate, and the position tags on the images
     * index into it.
     */
    private List<String> headImages;
    @Inject
    private AccountApi headService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_head_image);

        setLeftText("返回");
        setTitle("修改头像");
        progressDialog = new LoadingDialog(this);
        progressDialog.setIndicatorId(16);

        headImages = loadHeadImages();
        gridView.setAdapter(new HeadImageAdapter());
    }

    @Override
    public void onLeftClick() {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_modify_head_image, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return id == R.id.action_settings || super.onOptionsItemSelected(item);
    }

    class HeadImageAdapter extends BaseAdapter {

        @Override
        public Object getItem(int pos) {
            return getHeadPath(pos);
        }

        @Override
        public int getCount() {
            return headImages.size();
        }

        public String getHeadPath(int position) {
            return headImages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are reused, so the tag and the touch listener are set again on every bind.
            // That way a recycled view always refers to its current position.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.gridview_head_image_item, parent, false);
            }
            ImageView headImage = (ImageView) convertView.findViewById(R.id.head_img);
            // The asset is decoded on the UI thread each time a cell is bound.
            headImage.setImageBitmap(AssetBitmapLoader.loadAssetBitmap(getResources(), getHeadPath(position)));
            headImage.setTag(position);
            headImage.setOnTouchListener(touchListener);
            return convertView;
        }
    }

    /**
     * Returns true for every event, so the image takes the whole gesture. An upload starts only on
     * ACTION_UP, while ACTION_CANCEL, such as when the grid takes over a scroll, only restores the
     * brightness.
     */
    public View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Darkens while pressed: -80 is added to each colour channel, so a red value
                    // of 200 shows as 120.
                    setBrightness((ImageView) v, -80);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    setBrightness((ImageView) v, 0);
                    break;
                case MotionEvent.ACTION_UP:
                    setBrightness((ImageView) v, 0);
                    uploadHead((Integer) v.getTag());
                    break;

                default:
                    break;
            }
            return true;
        }
    };

    /**
     * The parameter order is token, studentId, key. onSuccess reads getParams()[2] to send that
     * same key back to the caller.
     */
    private void uploadHead(int position) {
        String picFile = headImages.get(position);
        String picKey = ImageKeys.keyOf(picFile);
        progressDialog.show();
        new UploadHeadTask().execute(UserSession.getLoginInfo().getAccess_token(), studentId, picKey);
    }

    class UploadHeadTask extends HttpAsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean runInBackground(String... params) throws Exception {
            // Request and JSON failures are recorded through setError and the
            // task returns false instead of throwing.
            try {
                return headService.updateHeadImage(params[0], params[1], params[2]);
            } catch (RequestException e) {
                AppLogger.error("err", e);
                setError(0, e.getResponse().getBody(), e);
            } catch (JSONException e) {
                AppLogger.error("err", e);
                setError(0, e);
            }

            return false;
        }

        @Override
        protected void onSuccess(Boolean result) {
            // The finishing check keeps the dialog and toasts from being touched after the user
            // has already left the screen.
            if (!isFinishing()) {
                progressDialog.dismiss();
                if (result) {
                    Intent intent = new Intent();
                    intent.putExtra("head", getParams()[2]);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    AlertHelper.showShortToast(ModifyHeadImageActivity.this, "修改头像失败");
                }
            }
        }

        @Override
        protected void onError(HttpResponse<Boolean> httpResponse, Exception e) {
            if (!isFinishing()) {
                progressDialog.dismiss();
                // When an error is recorded the no-connection text is shown, and otherwise the
                // server-error text.
                if (hasError()) {
                    AlertHelper.showShortToast(ModifyHeadImageActivity.this, getString(R.string.no_connection));
                } else {
                    AlertHelper.showShortToast(ModifyHeadImageActivity.this, getString(R.string.server_error));
                }
            }
        }
    }

    /**
     * Any sex value other than "男", including a missing extra, selects the girl faces, and the
     * common faces always follow. An IOException gives an empty list, which leaves the grid empty.
     */
    public List<String> loadHeadImages() {
        try {
            FaceSourceReader faceSourceReader = new FaceSourceReader();
            List<String> heads = new ArrayList<>();
            if ("男".equals(sex)) {
                heads.addAll(Arrays.asList(faceSourceReader.readFaces(new BoyFaceSource(this, new StudentStyleProvider()))));
            } else {
                heads.addAll(Arrays.asList(faceSourceReader.readFaces(new GirlFaceSource(this, new StudentStyleProvider()))));
            }
            heads.addAll(Arrays.asList(faceSourceReader.readFaces(new CommonFaceSource(this))));
            return heads;
        } catch (IOException e) {
            AppLogger.error("err", e);
            return Collections.emptyList();
        }
    }

    /**
     * Builds a 4x5 colour matrix that is the identity with the offset in the fifth column of the
     * red, green and blue rows, while alpha is left unchanged. An offset of 0 gives back the plain
     * image, which undoes the pressed darkening.
     */
    private void setBrightness(ImageView view, int brightness) {
        float[] bm = new float[]{1, 0, 0, 0, brightness, 0, 1, 0, 0,
                brightness, 0, 0, 1, 0, brightness, 0, 0, 0, 1, 0};
        ColorMatrix cMatrix = new ColorMatrix();
        cMatrix.set(bm);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cMatrix);
        view.setColorFilter(filter);
    }
}
