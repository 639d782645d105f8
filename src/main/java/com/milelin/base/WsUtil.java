package com.milelin.base;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.milelin.agao.AgaoConfig;
import com.milelin.agao.BuildConfig;
import com.milelin.base.net.WsNetInterface;
import com.milelin.base.webview.WsWebViewLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * 常用静态工具：提示、日志、网络状态、图片加载、版本信息、md5、文件和url处理等。
 */
public class WsUtil {

	/**
	 * Safe from any thread: off the main thread the toast is posted to it.
	 */
	public static void toastUser(final Context context, final String msg) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					toastUser(context, msg);
				}
			});
			return;
		}
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 调试日志，只在 BuildConfig.LOG_DEBUG 时输出。
	 */
	public static void err(String msg) {
		if (BuildConfig.LOG_DEBUG) {
			Log.e("WsUtil", msg);
		}
	}

	/**
	 * 内存不足时释放图片内存缓存。
	 */
	public static void onOutOfMemory() {
		ImageLoader loader = ImageLoader.getInstance();
		if (loader.isInited()) {
			loader.clearMemoryCache();
		}
		System.gc();
	}

	public static boolean isNetConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isSimulator() {
		return Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for") || Build.HARDWARE.contains("goldfish")
				|| Build.HARDWARE.contains("ranchu");
	}

	/**
	 * Decodes the file, downsampled when it has more than AgaoConfig.SuitPixels pixels. Null when
	 * the file is missing or cannot be decoded.
	 */
	public static Bitmap loadFromFile(Context context, String path) {
		return BitmapUtil.getResizedImageBitmapWithLimitPixel(new File(path), AgaoConfig.SuitPixels);
	}

	/**
	 * ARGB_8888, limited to AgaoConfig.SuitPixels and mutable: FilterActivity renders filters into
	 * it.
	 */
	public static Bitmap loadHighQuelityBitmap(String path, Context context) {
		return loadHighQuelityBitmap(path, context, true, true);
	}

	public static Bitmap loadHighQuelityBitmap(String path, Context context, boolean limitSize) {
		return loadHighQuelityBitmap(path, context, limitSize, false);
	}

	/**
	 * Decodes the file as ARGB_8888. limitSize downsamples it to at most about
	 * AgaoConfig.SuitPixels pixels; mutable gives a bitmap a Canvas can draw on. Null when the file
	 * is missing or cannot be decoded.
	 */
	public static Bitmap loadHighQuelityBitmap(String path, Context context, boolean limitSize, boolean mutable) {
		Point size = BitmapUtil.getBitmapSize(path);
		if (size == null) {
			return null;
		}
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opt.inMutable = mutable;
		if (limitSize) {
			opt.inSampleSize = BitmapUtil.getBitmapDecodeSampleSizeByScale(
					(float) size.x * size.y / AgaoConfig.SuitPixels);
		}
		return BitmapFactory.decodeFile(path, opt);
	}

	/**
	 * 顺时针旋转90度，返回新图，原图不回收。
	 */
	public static Bitmap rotateDegree90(Bitmap bitmap) {
		Matrix m = new Matrix();
		m.postRotate(90);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * 渠道号：manifest 中 meta-data UMENG_CHANNEL 的值，没有时为 null。
	 */
	public static String getChannelCode(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			return ai.metaData != null ? ai.metaData.getString("UMENG_CHANNEL") : null;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static String md5(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return toHex(md.digest(s.getBytes("UTF-8")));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Lower-case hex md5 of the file's bytes, or null when it cannot be read.
	 */
	public static String getFileMD5(File file) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
			in.close();
			return toHex(md.digest());
		} catch (Exception e) {
			return null;
		}
	}

	static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Current time in milliseconds as a string. Used as a file name; same-length names sort in
	 * time order.
	 */
	public static String currentMillionSecondToString() {
		return Long.toString(System.currentTimeMillis());
	}

	public static boolean copyAssetsFile(AssetManager am, String assetPath, File dst) {
		try {
			InputStream in = am.open(assetPath);
			OutputStream out = new FileOutputStream(dst);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			out.close();
			return true;
		} catch (IOException e) {
			err("copyAssetsFile " + assetPath + " failed: " + e);
			return false;
		}
	}

	/**
	 * A folder lists at least one entry; a file lists none. onError is returned when the path
	 * cannot be listed.
	 */
	public static boolean isAssetsPathAFolder(Context context, String path, boolean onError) {
		try {
			return context.getAssets().list(path).length > 0;
		} catch (IOException e) {
			return onError;
		}
	}

	/**
	 * Drops only the last extension: "12.png.sc" gives "12.png".
	 */
	public static String getFileNameWithoutExtname(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/**
	 * Extension of the url's last path segment without the dot, e.g. "jpg"; "" when it has none
	 * or the url is null (a sucai without thumb url).
	 */
	public static String getPathExtname(String url) {
		if (TextUtils.isEmpty(url)) {
			return "";
		}
		String path = getUrlRemoveQuery(url);
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot >= 0 ? name.substring(dot + 1) : "";
	}

	public static String getUrlRemoveQuery(String url) {
		int q = url.indexOf('?');
		return q >= 0 ? url.substring(0, q) : url;
	}

	/**
	 * Sets key=value in the url's query, replacing an existing value of key or appending it.
	 */
	public static String setUrlAssignQueryValue(String url, String key, String value) {
		int q = url.indexOf('?');
		if (q < 0) {
			return url + "?" + key + "=" + value;
		}
		StringBuilder sb = new StringBuilder(url.substring(0, q + 1));
		boolean found = false;
		for (String param : url.substring(q + 1).split("&")) {
			if (param.equals(key) || param.startsWith(key + "=")) {
				param = key + "=" + value;
				found = true;
			}
			if (param.length() > 0) {
				sb.append(sb.length() > q + 1 ? "&" : "").append(param);
			}
		}
		if (!found) {
			sb.append(sb.length() > q + 1 ? "&" : "").append(key).append("=").append(value);
		}
		return sb.toString();
	}

	/**
	 * Loads the url into the layout's web view. A relative url gets MobileHost, and our own pages
	 * get the current clientversion, so a page bumped since the url was built is not served from
	 * cache.
	 */
	public static void webviewLoadUrl(WsWebViewLayout layout, String url, Activity activity) {
		url = WsNetInterface.fixRelativeUrl(url);
		if (WsNetInterface.isUrlNeedAppendClientVersionValue(activity, url)) {
			url = WsNetInterface.urlAppendClientVersion(activity, url);
		}
		layout.webview.getRefreshableView().loadUrl(url);
	}

	public static void createShortcut(Context context, int nameResId, int iconResId, Class<?> cls) {
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(nameResId));
		shortcut.putExtra("duplicate", false);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent(context, cls));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(context, iconResId));
		context.sendBroadcast(shortcut);
	}

	public static void removeShortcut(Context context, int nameResId, Class<?> cls) {
		Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(nameResId));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent(context, cls));
		context.sendBroadcast(shortcut);
	}

	static Intent launchIntent(Context context, Class<?> cls) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClass(context, cls);
		return intent;
	}

	public static void copyToClipBoard(Context context, String text) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText(null, text));
	}

	/**
	 * Total size in bytes of the files under dir. scale is not applied here:
	 * AgaoConfig.calcuCacheSize divides by it itself.
	 */
	public static float calcuDirectorySize(File dir, float scale) {
		float size = 0;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				size += f.isDirectory() ? calcuDirectorySize(f, scale) : f.length();
			}
		}
		return size;
	}
}
