/*
 * Loads a student's avatar into an ImageView from one of two sources, chosen by the shape of the
 * head-image value. A value wrapped entirely in braces is a key that is mapped to a bundled asset
 * file. Any other value is appended to the student's file address and fetched over the network
 * through Volley, with the default avatar as both placeholder and error image. cacheHeadImage
 * stores a bitmap under the key Volley's ImageLoader computes for that same URL, so a later
 * network load can be served from the shared bitmap cache.
 */
package com.galtelio.edu.zxapp.android.activity.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.galtelio.edu.commons.cache.CacheManager;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.model.StudentInfo;
import com.galtelio.edu.zxapp.util.AppLogger;
import com.galtelio.edu.zxapp.util.AssetBitmapLoader;
import com.galtelio.edu.zxapp.util.ImageKeys;

import java.lang.reflect.Method;
import java.util.regex.Pattern;

import roboguice.util.Strings;

/**
 * 用户头像加载(由图标key,或网络)
 * 
 */
public class AvatarLoader {
	/**
	 * 加载网络头像
	 */
	private static void loadNetworkImage(Context context, ImageView imageView, String url) {
		// An empty URL leaves the view as it is.
		if (!Strings.isEmpty(url)) {
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView,
					R.drawable.avantar_default, R.drawable.avantar_default);
			// A new request queue and loader are built on every call; only the bitmap cache from
			// CacheManager is shared between calls.
			new ImageLoader(Volley.newRequestQueue(context), CacheManager.getBitmapCache())
					.get(url, listener);
		}
	}

	/**
	 * 加载本地文件(asset目录下) 组装图片的key,=>文件名
	 */
	private static void loadLocalImage(Context context, ImageView imageView, String headImage) {
		String fileName = ImageKeys.toFileName(headImage);
		if (fileName != null && !"".equals(fileName)) {
			Bitmap bm = AssetBitmapLoader.loadAssetBitmap(context.getResources(), fileName);
			// If the asset cannot be decoded, the view keeps its current image.
			if (bm != null)
				imageView.setImageBitmap(bm);
		}
	}

	/**
	 * 加载头像
	 * 
	 * @param context
	 * @param imageView
	 * @param studentInfo
	 */
	public static void loadHeadImage(Context context, ImageView imageView, StudentInfo studentInfo) {
		String headImage = studentInfo.getHeadImage();
		// A null or empty value returns without touching the view.
		if (Strings.isEmpty(headImage))
			return;

		// 判断类型
		String ptnStr = "\\{.*?\\}";
		Pattern ptn = Pattern.compile(ptnStr);
		// matches() tests the whole string, so "{a}" loads an asset while "x{a}" is treated as a
		// network path.
		if (ptn.matcher(headImage).matches()) {
			loadLocalImage(context, imageView, headImage);
		} else {
			loadNetworkImage(context, imageView, studentInfo.getFileAddress() + headImage);
		}
	}

	/**
	 * 缓存图片
	 * @param studentInfo
	 * @param bm
	 */
	public static void cacheHeadImage(StudentInfo studentInfo, Bitmap bm){
		try{
			String url = studentInfo.getFileAddress() + studentInfo.getHeadImage();
			Method m = ImageLoader.class.getDeclaredMethod("getCacheKey", String.class, int.class, int.class, ImageView.ScaleType.class);
			m.setAccessible(true);
			// The method is invoked with a null target, so it must be static; 0, 0 and
			// CENTER_INSIDE are what the two-argument get in loadNetworkImage uses, so the stored
			// key matches that request.
			String key = (String)m.invoke(null, url, 0, 0, ImageView.ScaleType.CENTER_INSIDE);
			CacheManager.getBitmapCache().putBitmap(key, bm);
		} catch (Exception e){
			// Any failure, including a reflection one, is only logged, and the bitmap is simply
			// not cached.
			AppLogger.error("err", e);
		}
	}
}
