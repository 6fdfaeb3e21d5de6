/*
 * Shows the signed-in student's profile screen and sends each row tap to a sub-screen, a confirm
 * dialog or the avatar popup. onCreate fills the screen from the session copy of the student, then
 * LoadStudentInfoTask fetches the record again and stores it back in UserSession. Sub-screens
 * return through onActivityResult under request codes 4, 5 and 6, which patch the studentInfo
 * field and redraw the screen. Avatar edits go from camera (1) or album (2) into crop (3),
 * UploadHeadImageTask uploads the cropped bitmap, and then loadStudentInfo runs again; whether
 * loadingDialog is showing tells the reload that it follows an upload. getRealPathFromUri is a
 * static helper that turns a picked URI into a file path.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.inject.Inject;
import com.galtelio.edu.commons.client.RequestException;
import com.galtelio.edu.app.AppManager;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.android.controls.AvatarMenuPopup;
import com.galtelio.edu.zxapp.android.controls.CircleImageView;
import com.galtelio.edu.zxapp.android.controls.LoadingDialog;
import com.galtelio.edu.zxapp.android.activity.image.AvatarLoader;
import com.galtelio.edu.zxapp.api.AccountApi;
import com.galtelio.edu.zxapp.api.ResultApi;
import com.galtelio.edu.zxapp.commons.artifacts.ImagePicker;
import com.galtelio.edu.zxapp.commons.http.HttpAsyncTask;
import com.galtelio.edu.zxapp.commons.http.HttpResponse;
import com.galtelio.edu.zxapp.util.AppLogger;
import com.galtelio.edu.zxapp.util.BitmapUtils;
import com.galtelio.edu.zxapp.util.FlagChecker;
import com.galtelio.edu.zxapp.util.StoragePaths;
import com.galtelio.edu.zxapp.util.UserSession;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.model.ResultInfo;
import com.galtelio.edu.zxapp.model.StudentInfo;

import java.io.ByteArrayInputStream;
import java.io.File;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

/**
 * 个人中心
 */
public class MyCenterActivity extends NsActivity implements View.OnClickListener, AvatarMenuPopup.AvatarMenuListener {
@InjectView(R.id.head_img)
private CircleImageView headImage;
@InjectView(R.id.modify_pass_btn)
private View modifyPasswordBtn;
@InjectView(R.id.really_name_txt)
private TextView reallyNameTxt;
@InjectView(R.id.school_txt)
private TextView schoolTxt;
@InjectView(R.id.class_txt)
private TextView classTxt;
@InjectView(R.id.head_layout)
private View headLayout;
@InjectView(R.id.nick_name_btn)
private View nickNameBtn;
@InjectView(R.id.nick_name_txt)
private TextView nickNameTxt;
@InjectView(R.id.book_txt)
private TextView bookTxt;
@InjectView(R.id.myclass_btn)
private View myClassBtn;
@InjectView(R.id.feedback_btn)
private View feedbackBtn;
@InjectView(R.id.about_btn)
private View aboutBtn;
@InjectView(R.id.logout_btn)
private View logoutBtn;

@InjectView(R.id.gender_txt)
private TextView genderTxt;
@InjectView(R.id.gender_layout)
private View genderLayout;
@InjectView(R.id.correction_btn)
private View correctionBtn;
/**
 * Its showing state also works as the upload-in-progress flag that LoadStudentInfoTask.onSuccess
 * reads.
 */
private LoadingDialog loadingDialog;

@Inject
private ResultApi studentService;

@Inject 
private AccountApi avatarService;

private AvatarMenuPopup photoPopup;

/**
 * Set by showStudentInfo and stays null until a session copy or the network load arrives; the
 * nickname, gender and system-avatar handlers refuse to open while it is null.
 */
private StudentInfo studentInfo;

private ImagePicker imagePicker;

/**
 * The fixed target for a camera capture under request 1, later handed to crop under request 3; the
 * constant file name means each capture overwrites the last one.
 */
private Uri cameraPhotoUri;

/**
 * The latest cropped avatar from request 3. UploadHeadImageTask reads it on its background thread
 * and shows it in the header after a successful upload, and the following reload passes it to
 * AvatarLoader.cacheHeadImage.
 */
private Bitmap avatarBitmap;

/**
 * Built when the activity is constructed; onCreate creates the directory if it is missing before
 * it builds cameraPhotoUri inside it.
 */
private File imageCacheDir = new File(StoragePaths.getExternalPath("/zxapp/cache/image"));

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_my_center);
	setTitle("个人中心");
	setLeftText("返回");
	setupActionBar();
	// Paired with stopReceiving in onDestroy.
	startReceiving();
	
	photoPopup = new AvatarMenuPopup(this);
	photoPopup.setListener(this);
	loadingDialog = new LoadingDialog(this);
	
	// The default drawable stays until showStudentInfo asks AvatarLoader for the student's image.
	headImage.setImageDrawable(this.getResources().getDrawable(R.drawable.avantar_default));
	modifyPasswordBtn.setOnClickListener(this);
	feedbackBtn.setOnClickListener(this);
	aboutBtn.setOnClickListener(this);
	logoutBtn.setOnClickListener(this);
	genderLayout.setOnClickListener(this);
	correctionBtn.setOnClickListener(this);
	nickNameBtn.setOnClickListener(this);   // 昵称
	
	LoginInfo login = UserSession.getLoginInfo();
	
	// A failure reading the first user entry's real name, such as an empty user list or a null
	// login, is logged and leaves the label blank.
	try {
		reallyNameTxt.setText(login.getUserInfos().get(0).getReallyName());
	} catch (Exception e) {
		AppLogger.error("err", e);
	}
	
	// This local shadows the field, and showStudentInfo is what stores it there, so the cached
	// copy shows at once and is replaced when the task started by loadStudentInfo returns.
	StudentInfo studentInfo = UserSession.getStudentInfo();
	
	if (studentInfo != null) {
		showStudentInfo(studentInfo);
	}
	
	loadStudentInfo();
	
	headLayout.setOnClickListener(this);
	myClassBtn.setOnClickListener(this);
	
	// The directory must exist before the capture URI points into it.
	if (!imageCacheDir.exists()) {
		imageCacheDir.mkdirs();
	}
	cameraPhotoUri = Uri.fromFile(new File(imageCacheDir, cameraPhotoFileName()));
	
	imagePicker = new ImagePicker(this);
}

private void loadStudentInfo() {
	LoginInfo login = UserSession.getLoginInfo();
	if (login != null) {
		// The token and student id arrive in that order as strs[0] and strs[1]; with no login
		// nothing is fetched and only the cached copy, if any, is shown.
		new LoadStudentInfoTask().execute(login.getAccess_token(), login.getStudentId());
	}
}
@Override
public void onLeftClick() {
	finish();
}


@Override
public void onClick(View v) {
	if (v == headLayout) {//头像
		showAvatarMenu();
	} else if (v == nickNameBtn) {//昵称
		if (studentInfo == null) {
			AlertHelper.showShortToast(MyCenterActivity.this, "未能查询到学生详细信息");
			return ;
		}
		Intent intentNic  = new Intent(this,ModifyNicknameActivity.class);
		// The result comes back under request code 5 with a nickName extra.
		startActivityForResult(intentNic, 5);
	} else if (v == myClassBtn) {//我的年级班级
		startActivity(new Intent(MyCenterActivity.this, MyClassActivity.class));
	} else if (v == modifyPasswordBtn) {
		startActivity(new Intent(MyCenterActivity.this, ModifyPasswordActivity.class));
	} else if (v == feedbackBtn) {
		startActivity(new Intent(MyCenterActivity.this, FeedbackActivity.class));
	} else if (v == aboutBtn) {
		startActivity(new Intent(MyCenterActivity.this, AboutUsActivity.class));
	} else if (v == logoutBtn) {
		
		// Only confirm runs logout; the cancel button has no listener.
		AlertHelper.showCustomConfirm(this, "退出登录", "确定退出当前登录的帐号？准星将带你穿越回登录前的界面", "确认", "取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				logout();
			}
		}, null);
		
	} else if (v == genderLayout) {
		if (studentInfo == null) {
			AlertHelper.showShortToast(MyCenterActivity.this, "未能查询到学生详细信息");
			return ;
		}
		Intent intent = new Intent(this,ModifyGenderActivity.class);
		// A boolean extra that is true only when the stored sex is exactly 男, so any other value
		// sends false.
		intent.putExtra("gender","男".equals(studentInfo.getSex()));
		// The result comes back under request code 6 with a gender string.
		startActivityForResult(intent, 6);
	} else if (v == correctionBtn) {
		startActivity(new Intent(MyCenterActivity.this,CorrectionActivity.class));
	}
}

//头像栏点击回调
private void showAvatarMenu() {
	photoPopup.show();
}

private void logout() {
	// With the flag set, the disconnect request is made first; otherwise the sign-out steps in
	// onPenDisconnected run straight away.
	if (FlagChecker.isFlagSet()) {
		requestDisconnect();
	} else {
		onPenDisconnected();
	}
	
	
}

private String cameraPhotoFileName() {
	return "camera_photo.jpg";
}

@Override
protected void onPenDisconnected() {
	// Clears the session, removes AppManager entries 4 and 9, signs off the analytics profile,
	// then opens login before broadcasting that all activities should finish.
	UserSession.logout();
	AppManager.getInstance().remove(4);
	AppManager.getInstance().remove(9);
	com.umeng.analytics.MobclickAgent.onProfileSignOff();
	startActivity(new Intent(this, LoginActivity.class));
	sendFinishAllBroadcast();
}


private void showStudentInfo(StudentInfo studentInfo) {
	this.studentInfo = studentInfo;
	if (studentInfo.getClassInfo() != null) {
		schoolTxt.setText(studentInfo.getClassInfo().getSchoolName());
		classTxt.setText(studentInfo.getClassInfo().getClassName());
	}
	
	// The nickname label falls back to the real name when userName is null or empty.
	String name = Strings.isEmpty(studentInfo.getUserName()) ? studentInfo.getReallyName() : studentInfo.getUserName();
	nickNameTxt.setText(name);
	
	if (studentInfo.getBookList() != null && studentInfo.getBookList().size() > 0) {
		// Only the first book is shown, wrapped in 《》.
		bookTxt.setText("《"+studentInfo.getBookList().get(0).getBookName()+"》");
	}
	// 生 is appended to the label, so a sex of 男 shows as 男生; an empty sex leaves the previous text
	// in place.
	if (!Strings.isEmpty(studentInfo.getSex()))
		genderTxt.setText(studentInfo.getSex()+"生");
	
	AvatarLoader.loadHeadImage(this, headImage, studentInfo);
}

@Override
public void onCameraClick(PopupWindow popup, View v) {
	// Request 1 writes the photo to cameraPhotoUri, and onActivityResult then crops that same URI.
	imagePicker.captureImage(cameraPhotoUri, 1);
}

@Override
public void onAlbumClick(PopupWindow popup, View v) {
	imagePicker.pickFromAlbum(2);
}

@Override
public void onSystemImageClick(PopupWindow popup, View v) {
	if (studentInfo == null) {
		AlertHelper.showShortToast(MyCenterActivity.this, "未能查询到学生详细信息");
		return ;
	}
	Intent intent = new Intent(this, ModifyHeadImageActivity.class);
	intent.putExtra("studentId", studentInfo.getStudentId());
	if (studentInfo.getSex() != null) intent.putExtra("sex", studentInfo.getSex());
	// The result comes back under request code 4 with a head extra.
	startActivityForResult(intent, 4);
}

@Override
public void finish() {
	super.finish();
}

class LoadStudentInfoTask extends HttpAsyncTask<String, Void, StudentInfo> {

	@Override
	protected StudentInfo runInBackground(String... strs) throws Exception {
		// Only RequestException is caught here. It is recorded with setError(0, e), which
		// hasError() in onError reads, and null is returned; any other exception leaves
		// runInBackground.
		StudentInfo studentInfo = null;
		try {
			studentInfo = studentService.getStudentInfo(strs[0], strs[1]);
		} catch (RequestException e) {
			setError(0, e);
			AppLogger.error("err", e);
		}
		return studentInfo;
	}


	@Override
	protected void onSuccess(StudentInfo result) {
		// A null result means the RequestException path; dismiss is called even when no upload
		// dialog is open.
		if (result == null) {
			loadingDialog.dismiss();
			AlertHelper.showShortToast(MyCenterActivity.this, "未能查询到学生详细信息");
		} else {
			// In the post-upload branch the header already shows avatarBitmap, so the result is
			// only cached with that bitmap; showStudentInfo is not called, and the studentInfo
			// field is not replaced here.
			if (loadingDialog.isShowing()) {// 当前正在上传用户头像
				loadingDialog.dismiss();
				AvatarLoader.cacheHeadImage(result,avatarBitmap);
				
			} else { 
				showStudentInfo(result);
			}
			
			// The session copy is updated in both branches.
			UserSession.setStudentInfo(result);
			
		}
		
	}

	
	@Override
	protected void onError(HttpResponse<StudentInfo> response, Exception e) {
		loadingDialog.dismiss();
		// The toast says no connection when runInBackground recorded an error, and server error
		// otherwise.
		if (hasError()) {
			AlertHelper.showShortToast(MyCenterActivity.this, getString(R.string.no_connection));
		} else {
			AlertHelper.showShortToast(MyCenterActivity.this, getString(R.string.server_error));
		}
		AppLogger.error("查询学生信息失败", e);
	}

	
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	
	// Each profile branch patches the in-memory studentInfo with the returned extra, saves it to
	// UserSession and redraws. Branch 4 also reads the object back from the session before
	// redrawing.
	if (requestCode == 4 && resultCode == RESULT_OK) {
		String head = data.getStringExtra("head");
		studentInfo.setHeadImage(head);
		UserSession.setStudentInfo(studentInfo);
		studentInfo = UserSession.getStudentInfo();
		showStudentInfo(studentInfo);
	}
	else if (requestCode == 5 && resultCode == RESULT_OK) {
		String nickName = data.getStringExtra("nickName");
		studentInfo.setUserName(nickName);
		UserSession.setStudentInfo(studentInfo);
		showStudentInfo(studentInfo);
	}
	else if (requestCode == 6 && resultCode == RESULT_OK) {
		String gender = data.getStringExtra("gender");
		studentInfo.setSex(gender);
		UserSession.setStudentInfo(studentInfo);
		showStudentInfo(studentInfo);
	}
	else if (resultCode == RESULT_OK && requestCode == 2) {
		Uri sourceUri = null;
		Uri uri = data.getData();
		// From KitKat on, a resolved file path becomes a file URI for the cropper; when resolution
		// gives null, the picked URI is passed on unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			String path = getRealPathFromUri(this, uri);
			if (path != null) {
				File file = new File(path);
				sourceUri = Uri.fromFile(file);
			} else {
				sourceUri = uri;
			}
		} else {
			sourceUri = uri;
		}
		
		// The cropped bitmap comes back under request 3.
		imagePicker.cropImage(sourceUri, 3);
		
	} else if (resultCode == RESULT_OK && requestCode == 3) {
		// The previous cropped bitmap is not recycled: the header and the image cache may still hold it.
		avatarBitmap = data.getParcelableExtra("data");
		
		// Run through loadingDialog, which each task's dismiss calls close again.
		loadingDialog.executeTask(new UploadHeadImageTask());
	} else if (resultCode == RESULT_OK && requestCode == 1) {
		
		// A camera photo goes straight to crop from the same fixed file URI.
		imagePicker.cropImage(cameraPhotoUri, 3);
	}
}

class UploadHeadImageTask extends HttpAsyncTask<Void, Void, ResultInfo> {

	@Override
	protected ResultInfo runInBackground(Void... params) throws Exception {
		LoginInfo login = UserSession.getLoginInfo();
		
		// The bitmap is turned into bytes on the background thread and streamed to uploadAvatar
		// along with the token and account id.
		byte[] imageBuffer = BitmapUtils.toByteArray(avatarBitmap);
		
		return avatarService.uploadAvatar(login.getAccess_token(), login.getAccountId(), new ByteArrayInputStream(imageBuffer));
	}
	
	@Override
	protected void onSuccess(ResultInfo result) {
		// Once the activity is finishing, no UI is touched.
		if (MyCenterActivity.this.isFinishing()) {
			return ;
		}
		// Success leaves the loading dialog open; the reload started by loadStudentInfo dismisses it.
		if (result.isSuccess()) {
			headImage.setImageBitmap(avatarBitmap);
			// Because the dialog is still showing, the reload takes the cache-only branch of
			// LoadStudentInfoTask.onSuccess.
			loadStudentInfo();
		} else {
			loadingDialog.dismiss();
			AlertHelper.showShortToast(MyCenterActivity.this, "修改头像失败");
		}
		
	}

	@Override
	protected void onError(HttpResponse<ResultInfo> response, Exception e) {
		// Both transport failures and thrown exceptions close the dialog and report the error.
		loadingDialog.dismiss();
		AlertHelper.showError(MyCenterActivity.this, e);
	}
}

@Override
protected void onResume() {
	super.onResume();
}

@Override
protected void onDestroy() {
	// Drops the header view's reference to the last bitmap shown.
	headImage.setImageBitmap(null);
	
	stopReceiving();
	super.onDestroy();
}

/**
 * 将uri转换为文件路径
 */
@SuppressLint("NewApi")
public static String getRealPathFromUri(Context context, Uri uri) {
	Uri contentUri = null;
	String filePath = null;
	// Document URIs exist only from KitKat on and are split by provider authority; other URIs are
	// handled by their scheme.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
		// 如果是document类型的 uri,则通过document id处理
		if (isExternalStorageDocument(uri)) {
			String[] split = DocumentsContract.getDocumentId(uri).split(":");
			
			// For example, the id "primary:DCIM/a.jpg" splits into "primary" and "DCIM/a.jpg" and
			// gives the external storage dir plus "/DCIM/a.jpg"; other volumes give null.
			if ("primary".equalsIgnoreCase(split[0])) {
				filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
			}
		} else if (isDownloadsDocument(uri)) { // DownloadsProvider
			String docId = DocumentsContract.getDocumentId(uri);
			// Only a numeric downloads document id is a row id; others ("raw:...", "msf:...") give null.
			if (docId.matches("\\d+")) filePath = getDataColumn(context,
			    ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId)),
			    null, null);
		} else if (isMediaDocument(uri)) { // MediaProvider
			// 使用':'分割
			String[] split = DocumentsContract.getDocumentId(uri).split(":");
			// For example, "image:42" selects the images table and queries _ID = 42; an unknown
			// type leaves contentUri null.
			String type = split[0];
			if ("image".equals(type)) {
				contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			} else if ("video".equals(type)) {
				contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			} else if ("audio".equals(type)) {
				contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			}
			
			// The same _ID column name is used for images, video and audio.
			String selection = MediaStore.Images.Media._ID + "=?";
			String[] selectionArgs = {
				split[1]
			};
			filePath = getDataColumn(context, contentUri, selection, selectionArgs);
		}
	} else if ("content".equalsIgnoreCase(uri.getScheme())) {
		// 如果是 content 类型的 Uri
		if (isGooglePhotosUri(uri)) {
			// For this photos-app authority, the last path segment is returned as the path without
			// a query.
			filePath = uri.getLastPathSegment();
		
		} else
			// 其它类似于media
			filePath = getDataColumn(context, uri, null, null);
	} else if ("file".equalsIgnoreCase(uri.getScheme())) {
		// 如果是 file 类型的 Uri,直接获取图片对应的路径
		filePath = uri.getPath();
	}
	// Null when no branch matched or a lookup found nothing.
	return filePath;
}

/**
 * @param context
 *            上下文对象
 * @param uri
 *            Uri对象
 * @return 真实路径
 */
private static String getDataColumn(Context context, Uri uri, String selection,
    String[] selectionArgs) {
	Cursor cursor = null;
	// Only the DATA column of the first row is read. Null comes back when the query returns no
	// cursor or no rows, and the cursor is closed in every path.
	String column = MediaStore.Images.Media.DATA;
	String[] projection = {
		column
	};
	
	try {
		cursor = context.getContentResolver()
		    .query(uri, projection, selection, selectionArgs, null);
		if (cursor == null)
			return null;
		if (cursor.moveToFirst()) {
			int index = cursor.getColumnIndexOrThrow(column);
			return cursor.getString(index);
		}
	} finally {
		if (cursor != null)
			cursor.close();
	}
	return null;
}

/**
 * @param uri
 *            the Uri to check
 * @return Whether the Uri authority is ExternalStorageProvider
 */
private static boolean isExternalStorageDocument(Uri uri) {
	return "com.android.externalstorage.documents".equals(uri.getAuthority());
}

/**
 * @param uri
 *            the Uri to check
 * @return Whether the Uri authority is DownloadsProvider
 */
private static boolean isDownloadsDocument(Uri uri) {
	return "com.android.providers.downloads.documents".equals(uri.getAuthority());
}

/**
 * @param uri
 *            the Uri to check
 * @return Whether the Uri authority is GooglePhotos
 */
private static boolean isGooglePhotosUri(Uri uri) {
	return "com.google.android.apps.photos.content".equals(uri.getAuthority());
}

/**
 * @param uri
 *            the Uri to check
 * @return Whether the Uri authority is MediaProvider
 */
public static boolean isMediaDocument(Uri uri) {
	return "com.android.providers.media.documents".equals(uri.getAuthority());
}

}
