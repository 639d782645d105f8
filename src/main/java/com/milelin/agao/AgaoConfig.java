/*
 * Central configuration and local-storage helper for the app's material ("sucai") features. It
 * holds string constants for material types, ratios, event names and preference keys. It builds
 * the folder layout under external storage, or under a private app folder when storage is not
 * mounted. It caches material catalog data in memory and in default SharedPreferences, mirrored
 * through static maps that are created on first use. The catalog has three levels, each stored as
 * the list's toString form: subcategories per type, labels per type plus subtype, and material
 * lists per type plus category. Saving a level prunes the next level's entries for ids that
 * disappeared.
 */
package com.milelin.agao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.milelin.agao.beans.AppData;
import com.milelin.agao.beans.SucaiCat;
import com.milelin.agao.beans.SucaiCatList;
import com.milelin.agao.beans.SucaiList;
import com.milelin.agao.imageloader.AbsImageLoaderAdapter;
import com.milelin.base.BaseActivity;
import com.milelin.base.BitmapUtil;
import com.milelin.base.WsUtil;
import com.milelin.base.net.WsNetInterface;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AgaoConfig {
	public static final boolean UseAgaoCamera = true;
	public static final String QQ_APPID = "YOUR_QQ_APPID";
	public static final String QQ_APPSec = "YOUR_QQ_APPSECRET";

	public static final String Weixin_APPID = "YOUR_WEIXIN_APPID";
	public static final String Weixin_APPSec = "YOUR_WEIXIN_APPSECRET";

	public static final String Weibo_APPID = "YOUR_WEIBO_APPID";
	public static final String Weibo_APPSec = "YOUR_WEIBO_APPSECRET";
	public static final String Weibo_Redirect = "http://www.sina.com/";
	public static final String Weibo_AuthScore = "email";

	/**
	 * Prefix for label lists (keyed by type plus subtype) and, with the type alone, for
	 * subcategory lists; both levels share this prefix and differ only by what is appended.
	 */
	public static final String SucaiCat_SharePreferenceKey_Prefix = "sucaicatspkey_";
	/**
	 * Prefix for material lists keyed by type plus category id.
	 */
	public static final String CatSucai_SharePreferenceKey_Prefix = "catsucaispkey_";

	public static final String SucaiRecommResList_SharePreferenceKey_Prefix = "sucairecommreslist_";

	public static final String SharePreferenceKey_Appdata = "SharePreferenceKey_Appdata";
	/**
	 * The install flag key gets the app version code appended, so each new version code starts
	 * with the flag unset.
	 */
	public static final String SharePreferenceKey_first_install = "first_install_";
	public static final String InitAssetsExtratedKey = "InitAssetsExtratedKey";

	public static final String WsWebViewLocalImagePrefix = "WsLocalIMG";

	/**
	 * 1440000 equals 1200 * 1200; unlike most fields here it is not final, so other code may
	 * reassign it at runtime.
	 */
	public static int SuitPixels = 1440000; // the max image pixels we can
											// handle for good performance,we
											// always restrict the image's
											// pixels accese 1200*1200;

	//各种素材
	public static final String SucaiTypeSticker = "sticker";
	public static final String SucaiTypeWord = "word";
	public static final String SucaiTypeBorder = "border";
	public static final String SucaiTypeGuzhuang = "guzhuang";
	public static final String SucaiTypePerson = "person";
	public static final String SucaiTypeBody = "body";
	public static final String SucaiTypeHair = "hair";
	public static final String SucaiTypeTouxiang = "touxiang";
	public static final String SucaiTypeBg = "bg";
	public static final String SucaiTypeAddition = "addition";
	public static final String SucaiTypeShape = "shape";

	//素材尺寸
	public static final String SucaiRatioType11 = "1.1";
	public static final String SucaiRatioType34 = "3.4";
	public static final String SucaiRatioType43 = "4.3";

	public static final String FaceppApiKey = "YOUR_FACEPP_API_KEY";
	public static final String FaceppApiSeceret = "YOUR_FACEPP_API_SECRET";

	/**
	 * Used as the folder name directly under external storage root for all app output.
	 */
	public static final String AppPrefix = "MeiMengXiangJi";
	public static final String HeadSaveDirName = "headSave";
	/**
	 * Context.getDir creates the private folder if needed; it is the fallback root when external
	 * storage is unavailable.
	 */
	public static final File saveRootDir(Context context) {
		return context.getDir("savedir", Context.MODE_PRIVATE);
	}

	public static final File headSaveDir(Context context) {
		// Resolves under sdMeimengDir, so it lands on external storage when mounted and inside the
		// private folder otherwise.
		File dir = new File(sdMeimengDir(context), HeadSaveDirName);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	public static final String SucaiPreviewDir = "sucaipreview";

	public static final File sucaiPreviewRootDir(Context context) {
		File dir = new File(sdMeimengDir(context), SucaiPreviewDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Unlike sucaiPreviewDirWithSucaitype, this always resolves under the private saveRootDir,
	 * never external storage. The subtype level is added only when non-empty, e.g. ("hair", null)
	 * gives savedir/sucaipreview/hair.
	 */
	public static final File sucaiOldPreviewDirWithSucaitype(Context context,
			String sucaitype, String sucaisubtype) {
		File dir = new File(saveRootDir(context), SucaiPreviewDir);
		File sucaidir = new File(dir, sucaitype);
		if (!TextUtils.isEmpty(sucaisubtype)) {
			sucaidir = new File(sucaidir, sucaisubtype);
		}
		if (!sucaidir.exists()) {
			sucaidir.mkdirs();
		}
		return sucaidir;
	}

	/**
	 * Layout is root/sucaipreview/type[/subtype]; an empty or null subtype stops at the type
	 * folder. The folder chain is created if missing.
	 */
	public static final File sucaiPreviewDirWithSucaitype(Context context,
			String sucaitype, String sucaisubtype) {
		File dir = new File(sdMeimengDir(context), SucaiPreviewDir);
		File sucaidir = new File(dir, sucaitype);
		if (!TextUtils.isEmpty(sucaisubtype)) {
			sucaidir = new File(sucaidir, sucaisubtype);
		}
		if (!sucaidir.exists()) {
			sucaidir.mkdirs();
		}
		return sucaidir;
	}

	/**
	 * mkdirs results are not checked, so the returned File may not exist if creation failed.
	 */
	public static final File sdMeimengDir(Context context) {
		File dir = null;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			dir = Environment.getExternalStorageDirectory();
			dir = new File(dir, AppPrefix);
			if (!dir.exists()) {
				dir.mkdirs();
			}
		} else {
			dir = saveRootDir(context);
		}
		return dir;
	}

	public static final String SucaiDownloadDir = "sucaidownload";

	/**
	 * Same type[/subtype] nesting as the preview folders, but under "sucaidownload" on the current
	 * storage root.
	 */
	public static final File sucaiDownloadDir(Context context,
			String sucaitype, String sucaisubtype) {
		File dir = new File(sdMeimengDir(context), SucaiDownloadDir);
		File sucaidir = new File(dir, sucaitype);
		if (!TextUtils.isEmpty(sucaisubtype)) {
			sucaidir = new File(sucaidir, sucaisubtype);
		}
		if (!sucaidir.exists()) {
			sucaidir.mkdirs();
		}
		return sucaidir;
	}

	public static final File middleFileDir(Context context) {
		File dir;
		// Scratch folder for intermediate images such as the editing and gallery-selected files.
		dir = new File(sdMeimengDir(context), "middle");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	public static final String EdtingFileName = "editing.png";
	/**
	 * The name becomes "editing.png.sc" because SucaiFileAddPostfix is appended to the .png name.
	 */
	public static final File getEdtingFile(Context context) {
		return new File(middleFileDir(context), EdtingFileName
				+ SucaiFileAddPostfix);
	}
	/**
	 * This overload uses the given name as-is, with no postfix appended.
	 */
	public static final File getEdtingFile(Context context,String fileName) {
		return new File(middleFileDir(context), fileName);
	}

	/**
	 * Returns null when external storage is not mounted, so callers must check before writing.
	 */
	public static final File outFileDir(Context context) {
		File dir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// If the public Pictures folder does not exist, the target switches to the app folder
			// on external storage, and that folder is created instead.
			if (!dir.exists()) {
				dir = new File(Environment.getExternalStorageDirectory(),
						AppPrefix);
			}
			if (!dir.exists()) {
				dir.mkdirs();
			}
		} else {
			dir = null;
		}
		return dir;
	}


	public static final String GallerySelectedFileName = "galleryediting.png";
	/**
	 * Yields "galleryediting.png.sc" in the middle folder, alongside the editing file.
	 */
	public static final File getGallerySelectedFile(Context context) {
		return new File(middleFileDir(context), GallerySelectedFileName
				+ SucaiFileAddPostfix);
	}

	public static final String SucaiPreAssetsCopyDir = "_pre";

	public static final String umeng_event_sucai_use = "SUCAI_USE";
	public static final String umeng_event_main_shiyi = "MAIN_SHIYI";
	public static final String umeng_event_face_photo = "FACE_PHOTO";
	public static final String umeng_event_face_hair_addition = "FACE_HAIR_ADDITION";
	public static final String umeng_event_faceedit_imageedit = "FACEEDIT_IMAGEEDIT";
	public static final String umeng_event_filter_save = "FILTER_SAVE";
	public static final String umeng_event_imageedit_filter = "IMAGEEDIT_FILTER";
	public static final String umeng_event_head_click = "HEAD_CLICK";
	public static final String umeng_event_camera_takephoto = "CAMERA_TAKEPHOTO";
	public static final String umeng_event_bianshen = "bianshen";

	//头像
	public static final String newevent_selected_facetypeindex = "newevent_selected_facetypeindex";
	public static final String newevent_selected_facegender = "newevent_selected_facegender";
	public static final String newevent_take_one_headpic = "newevent_take_one_headpic";

	//预览
	public static final String newevent_show_share_dialog = "newevent_show_share_dialog";

	//统计
	public static final String newevent_bodydone = "newevent_bodydone";
	public static final String newevent_guzhuangshare = "newevent_guzhuangshare";
	public static final String newevent_shapeshare = "newevent_shapeshare";
	public static final String newevent_filtershare = "newevent_filtershare";
	public static final String newevent_onetapshare = "newevent_onetapshare";
	public static final String newevent_bodyshare = "newevent_bodyshare";
	public static final String newevent_shiyidone = "newevent_shiyidone";
	public static final String newevent_filter_use = "newevent_filter_use";

	//功能
	public static final String newevent_Face = "newevent_Face";
	public static final String newevent_Body = "newevent_Body";
	public static final String newevent_Shape = "newevent_Shape";
	public static final String newevent_Filter = "newevent_Filter";
	public static final String newevent_DIY = "newevent_DIY";
	public static final String newevent_Onetap = "newevent_Onetap";

	//列表页添加更多事件
	public static final String newevent_guzhuanglist_morebt = "newevent_guzhuanglist_morebt";
	public static final String newevent_bodylist_morebt = "newevent_bodylist_morebt";
	public static final String newevent_shapelist_morebt = "newevent_shapelist_morebt";

	public static final String newevent_dialog_tpshare = "newevent_dialog_tpshare";
	public static final String newevent_publish_tpshare = "newevent_publish_tpshare";

	//基本信息
	public static final String SucaiFileAddPostfix = ".sc";

	/**
	 * Builds the intent that opens SucaiActivity for one material type and subtype, and also
	 * passes the list URL from WsNetInterface.
	 */
	public static Intent sucaiListIntent(BaseActivity activity,
			String sucaitype, String sucaisubtype, String sucaisubsubtype) {
		Intent intent = new Intent();
		intent.setClass(activity, SucaiActivity.class);

		intent.putExtra("IntentParam_SucaiType", sucaitype);
		intent.putExtra("IntentParam_SucaiSubType", sucaisubtype);
		// The sub-subtype extra is omitted entirely when empty, so the receiver sees it as absent
		// rather than as an empty string.
		if (!TextUtils.isEmpty(sucaisubsubtype)) {
			intent.putExtra("IntentParam_SucaiSubSubType",
					sucaisubsubtype);
		}
		// The title is null for types that have no entry in the title map, such as guzhuang, body
		// or shape.
		intent.putExtra("IntentParam_Title",
				getSucaiTypeTitleMap().get(sucaitype));
		intent.putExtra(
				"IntentParam_URL",
				WsNetInterface.mobileReslistLink(sucaitype, sucaisubtype,
						activity));
		return intent;
	}

	/**
	 * A fresh map is built on every call, so callers may modify it freely; it holds display titles
	 * for seven of the material types.
	 */
	public static HashMap<String, String> getSucaiTypeTitleMap() {
		HashMap<String, String> titlemap = new HashMap<String, String>();
		titlemap.put(SucaiTypeBg, "图片");
		titlemap.put(SucaiTypeHair, "发型");
		titlemap.put(SucaiTypeAddition, "小部件");
		titlemap.put(SucaiTypePerson, "人物");
		titlemap.put(SucaiTypeWord, "文字");
		titlemap.put(SucaiTypeSticker, "贴纸");
		titlemap.put(SucaiTypeBorder, "框框");
		return titlemap;
	}

	/**
	 * In-memory mirror of the per-category material lists, keyed by type plus category id with no
	 * separator.
	 */
	private static Map<String, String> catSucaiMap;

	/**
	 * Updates the in-memory map first and then commits the same string to preferences, so later
	 * reads hit memory.
	 */
	public static void saveCatSucaiList(Context c, String sucaitype,
			String sucaicatid, SucaiList slist) {
		if (catSucaiMap == null) {
			catSucaiMap = new HashMap<String, String>();
		}
		catSucaiMap.put(sucaitype + sucaicatid, slist.toString());
		SharedPreferences pf = PreferenceManager.getDefaultSharedPreferences(c);
		final String key = CatSucai_SharePreferenceKey_Prefix + sucaitype
				+ sucaicatid;
		SharedPreferences.Editor ed = pf.edit();
		ed.putString(key, slist.toString());
		ed.commit();
	}

	/**
	 * Checks memory first. With currentmemory true, a miss returns null without touching
	 * preferences. With false, it falls back to the stored string. Returns null when neither
	 * source holds a non-empty value.
	 */
	public static SucaiList getLocalCatSucaiList(Context c, String sucaitype,
			String sucaicatid, boolean currentmemory) {
		if (catSucaiMap == null) {
			catSucaiMap = new HashMap<String, String>();
		}
		SucaiList slist = null;
		String cs = catSucaiMap.get(sucaitype + sucaicatid);
		if (!TextUtils.isEmpty(cs)) {
			slist = new SucaiList(cs);
		} else if(!currentmemory){
			SharedPreferences pf = PreferenceManager
					.getDefaultSharedPreferences(c);
			final String key = CatSucai_SharePreferenceKey_Prefix + sucaitype
					+ sucaicatid;
			cs = pf.getString(key, "");
			if (!TextUtils.isEmpty(cs)) {
				slist = new SucaiList(cs);
			}
		}
		return slist;
	}

	/**
	 * Drops the entry from both memory and preferences; removing an absent key is harmless.
	 */
	public static void removeCatSucaiList(Context c, String sucaitype,
			String sucaicatid) {
		if (catSucaiMap == null) {
			catSucaiMap = new HashMap<String, String>();
		}
		catSucaiMap.remove(sucaitype + sucaicatid);
		SharedPreferences pf = PreferenceManager.getDefaultSharedPreferences(c);
		final String key = CatSucai_SharePreferenceKey_Prefix + sucaitype
				+ sucaicatid;
		SharedPreferences.Editor ed = pf.edit();
		ed.remove(key);
		ed.commit();
	}

	/**
	 * In-memory mirror of label (category) lists, keyed by type plus subtype.
	 */
	private static Map<String, String> labelMap;

	/**
	 * Before overwriting, it compares against the previous list held in memory only, since
	 * currentmemory is true. Material lists whose category ids vanished from the new list are
	 * deleted. Example: old ids {3,5,8} and new ids {5,9} remove the cached lists for categories 3
	 * and 8.
	 */
	public static void saveLabelList(Context c, String sucaitype,
			String sucaisubtype, SucaiCatList slist) {
		if (labelMap == null) {
			labelMap = new HashMap<String, String>();
		}
		//更新删除旧的列表
		SucaiCatList oldSucaiCatList = getLocalLabelList(c, sucaitype,
				sucaisubtype, true);
		if (oldSucaiCatList != null) {
			// collect old category ids that are missing from the new list
			Map<String, Boolean> removedCatMap = new HashMap<String, Boolean>();
			// Every old id starts as a candidate for removal; the Boolean value is never read,
			// only the key matters.
			for (SucaiCat sucaicat : oldSucaiCatList.subcats) {
				removedCatMap.put("" + sucaicat.id, false);
			}
			for (SucaiCat sucaicat : slist.subcats) {
				// Ids still present in the new list are taken out of the candidates. New ids
				// absent from the old list are ignored.
				if(removedCatMap.get(""+sucaicat.id)!=null){
					removedCatMap.remove(""+sucaicat.id);
				}
			}
			Set<String> rmcatids = removedCatMap.keySet();
			for(String catid:rmcatids){
				AgaoConfig.removeCatSucaiList(c, sucaitype, catid);
			}
		}

		// Stores the new list after pruning, so the comparison above still sees the previous
		// version.
		labelMap.put(sucaitype + sucaisubtype, slist.toString());
		SharedPreferences pf = PreferenceManager.getDefaultSharedPreferences(c);
		final String key = SucaiCat_SharePreferenceKey_Prefix + sucaitype
				+ sucaisubtype;
		SharedPreferences.Editor ed = pf.edit();
		ed.putString(key, slist.toString());
		ed.commit();
	}

	/**
	 * With currentmemory true and no memory entry, it returns null without reading preferences.
	 * Otherwise it uses the memory value or, if that is empty, the stored value. The stored value
	 * is not copied back into memory.
	 */
	public static SucaiCatList getLocalLabelList(Context c, String sucaitype,
			String sucaisubtype, boolean currentmemory) {
		if (labelMap == null) {
			labelMap = new HashMap<String, String>();
		}
		SucaiCatList scl = null;
		String cs = labelMap.get(sucaitype + sucaisubtype);
		if (!currentmemory || !TextUtils.isEmpty(cs)) {
			if (TextUtils.isEmpty(cs)) {
				SharedPreferences pf = PreferenceManager
						.getDefaultSharedPreferences(c);
				final String key = SucaiCat_SharePreferenceKey_Prefix
						+ sucaitype + sucaisubtype;
				cs = pf.getString(key, "");
			}
			if (!TextUtils.isEmpty(cs)) {
				scl = new SucaiCatList(cs);
			}
		}
		return scl;
	}

	/**
	 * Called by saveSubcatList with a removed subcategory id as the subtype, which clears that
	 * subcategory's label list.
	 */
	public static void removeLabelList(Context c, String sucaitype,
			String sucaisubtype) {
		if (labelMap == null) {
			labelMap = new HashMap<String, String>();
		}
		labelMap.remove(sucaitype + sucaisubtype);
		SharedPreferences pf = PreferenceManager.getDefaultSharedPreferences(c);
		final String key = SucaiCat_SharePreferenceKey_Prefix + sucaitype
				+ sucaisubtype;
		SharedPreferences.Editor ed = pf.edit();
		ed.remove(key);
		ed.commit();
	}

	/**
	 * In-memory mirror of the top-level subcategory list, keyed by type only.
	 */
	private static Map<String, String> subcatMap;

	/**
	 * Mirrors saveLabelList one level up. Subcategory ids missing from the new list have their
	 * label lists removed, with each id used as the subtype in the label key. Their material lists
	 * are not touched here.
	 */
	public static void saveSubcatList(Context c, String sucaitype,
			SucaiCatList slist) {
		if (subcatMap == null) {
			subcatMap = new HashMap<String, String>();
		}
		//更新删除旧的列表
		SucaiCatList oldSucaiCatList =getLocalSubcatList(c, sucaitype, true);
		if (oldSucaiCatList != null) {
			// collect old category ids that are missing from the new list
			Map<String, Boolean> removedCatMap = new HashMap<String, Boolean>();
			for (SucaiCat sucaicat : oldSucaiCatList.subcats) {
				removedCatMap.put("" + sucaicat.id, false);
			}
			for (SucaiCat sucaicat : slist.subcats) {
				if(removedCatMap.get(""+sucaicat.id)!=null){
					removedCatMap.remove(""+sucaicat.id);
				}
			}
			Set<String> rmcatids = removedCatMap.keySet();
			for(String catid:rmcatids){
				AgaoConfig.removeLabelList(c, sucaitype, catid);
			}
		}

		subcatMap.put(sucaitype, slist.toString());
		SharedPreferences pf = PreferenceManager.getDefaultSharedPreferences(c);
		// Key is the shared label prefix plus the type alone, e.g. "sucaicatspkey_hair", while
		// label lists append a subtype after the type.
		final String key = SucaiCat_SharePreferenceKey_Prefix + sucaitype;
		SharedPreferences.Editor ed = pf.edit();
		ed.putString(key, slist.toString());
		ed.commit();
	}

	/**
	 * Same lookup rules as getLocalLabelList: currentmemory true limits the lookup to the
	 * in-memory map.
	 */
	public static SucaiCatList getLocalSubcatList(Context c, String sucaitype,
			boolean currentmemory) {
		if (subcatMap == null) {
			subcatMap = new HashMap<String, String>();
		}
		SucaiCatList scl = null;
		String cs = subcatMap.get(sucaitype);
		if (!currentmemory || !TextUtils.isEmpty(cs)) {
			if (TextUtils.isEmpty(cs)) {
				SharedPreferences pf = PreferenceManager
						.getDefaultSharedPreferences(c);
				final String key = SucaiCat_SharePreferenceKey_Prefix
						+ sucaitype;
				cs = pf.getString(key, "");
			}
			if (!TextUtils.isEmpty(cs)) {
				scl = new SucaiCatList(cs);
			}
		}
		return scl;
	}

	private static Map<String, String> recommResListMap;

	/**
	 * Recommended list per type, saved to memory and committed to preferences under its own
	 * prefix.
	 */
	public static void saveRecommResList(Context c, String sucaitype,
			SucaiList slist) {
		if (recommResListMap == null) {
			recommResListMap = new HashMap<String, String>();
		}
		recommResListMap.put(sucaitype, slist.toString());
		SharedPreferences pf = PreferenceManager.getDefaultSharedPreferences(c);
		final String key = SucaiRecommResList_SharePreferenceKey_Prefix
				+ sucaitype;
		SharedPreferences.Editor ed = pf.edit();
		ed.putString(key, slist.toString());
		ed.commit();
	}

	/**
	 * With currentmemory false, a memory miss falls back to preferences. With true, only the
	 * in-memory value is used.
	 */
	public static SucaiList getRecommResList(Context c, String sucaitype,
			boolean currentmemory) {
		if (recommResListMap == null) {
			recommResListMap = new HashMap<String, String>();
		}
		SucaiList slist = null;
		String cs = recommResListMap.get(sucaitype);
		if (!currentmemory || !TextUtils.isEmpty(cs)) {
			if (TextUtils.isEmpty(cs)) {
				SharedPreferences pf = PreferenceManager
						.getDefaultSharedPreferences(c);
				final String key = SucaiRecommResList_SharePreferenceKey_Prefix
						+ sucaitype;
				cs = pf.getString(key, "");
			}
			if (!TextUtils.isEmpty(cs)) {
				slist = new SucaiList(cs);
			}
		}
		return slist;
	}

	/**
	 * Loaded once per process and then reused. Later changes to the stored preference string are
	 * not picked up by this getter.
	 */
	private static AppData appdata;

	public static AppData getAppdata(Context c) {
		if (appdata == null) {
			SharedPreferences pf = PreferenceManager
					.getDefaultSharedPreferences(c);
			// An empty string is passed to AppData when nothing is stored, so its constructor
			// decides the defaults for that case.
			String appdatastr = pf.getString(SharePreferenceKey_Appdata, "");
			appdata = new AppData(appdatastr);
		}
		return appdata;
	}

	/**
	 * True only after installed() has run for the current version code. Example: at version code
	 * 12 it reads "first_install_12", defaulting to false.
	 */
	public static boolean hasInstall(Context c) {
		SharedPreferences pf = PreferenceManager.getDefaultSharedPreferences(c);
		return pf.getBoolean(
				SharePreferenceKey_first_install
						+ WsUtil.getVersionCode(c), false);
	}

	public static void installed(Context c) {
		SharedPreferences pf = PreferenceManager.getDefaultSharedPreferences(c);
		final String key = SharePreferenceKey_first_install
				+ WsUtil.getVersionCode(c);
		SharedPreferences.Editor ed = pf.edit();
		ed.putBoolean(key, true);
		ed.commit();
	}

	/**
	 * Values below 1024*1024 report as under 1MB, and values above 1024^3 as over 1G. Otherwise
	 * the value is divided by scale and truncated to two decimals. Example: 5767168 / 1048576 =
	 * 5.5, b = 550, giving "5.5MB".
	 */
	public static String calcuCacheSize(File dir) {
		float scale = 1024.0f * 1024.0f;
		float kbsize = WsUtil.calcuDirectorySize(dir, scale);
		String size = "";
		if (kbsize < 1024 * 1024) {
			size = "小于1MB";
		} else if (kbsize > 1024 * 1024 * 1024) {
			size = "大于1G";
		} else {
			int b = (int) (kbsize / scale * 100);
			float mb = (float) (b) / 100;
			size = Float.toString(mb) + "MB";
		}
		return size;
	}

	/**
	 * Delegates cache clearing to whichever image loader adapter the factory creates for this
	 * activity.
	 */
	public static void clearCache(Activity activity) {
		AbsImageLoaderAdapter adapter = AbsImageLoaderAdapter
				.createLoaderAdapter(activity);
		adapter.clearCache(activity);
	}

	/**
	 * Returns 0 when no version has been recorded for this URL base; the URL itself is the
	 * preference key.
	 */
	public static long getClientVersionByUrlBase(Context ctx,
			String urlwithoutquery) {
		SharedPreferences pf = PreferenceManager.getDefaultSharedPreferences(ctx);
		return pf.getLong(urlwithoutquery, 0);
	}

	public static void setClientVersionByUrlBase(Context ctx,
			String urlwithoutquery, long value) {
		SharedPreferences pf = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor ed = pf.edit();
		ed.putLong(urlwithoutquery, value);
		ed.commit();
	}

	/**
	 * Reads, increments and commits the counter, then returns the new value. The first call on an
	 * unseen URL returns 1.
	 */
	public static long increaseClientVersionByUrlBase(Context ctx,
			String urlwithoutquery) {
		long val = getClientVersionByUrlBase(ctx, urlwithoutquery);
		val++;
		SharedPreferences pf = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor ed = pf.edit();
		ed.putLong(urlwithoutquery, val);
		ed.commit();
		return val;
	}

    /**
     * Draws the asset "app_mark.png" horizontally centred, 5 pixels above the canvas bottom,
     * loading the bitmap on every call. Example: on a 1080x1440 canvas with a 200x60 mark, x = 440
     * and y = 1375.
     */
    public static void addAppMarkImage(Context c,Canvas canvas){
        Bitmap markImage = BitmapUtil.getImageFromAssetsFile(c,"app_mark.png");
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        int y = h - markImage.getHeight() - 5;
        int x = (w - markImage.getWidth()) / 2;
        canvas.drawBitmap(markImage, x,y,null);
    }
}
