/*
 * Describes one material (sucai) item and the work around it: where its image lives, how it is
 * shown, and how its placement is worked out. Items come from a JSON string passed to the
 * constructor, from the factories here (placeholder tiles, drawable-backed items), or from
 * scanning download folders in localFileSucaiList. Thumbnails are resolved in order: drawable,
 * then local thumbnail file, then local full image. Only if none of these works is thumburl
 * downloaded, and the view is redrawn when that finishes. Local file names encode the id and, for
 * hair, the y offset, and parseFromFileName and getSucaiIdFromFilename read them back. innerrect
 * corner points give the matrix that maps an image onto the item's inner area.
 */
package com.milelin.agao.beans;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.text.TextUtils;
import android.widget.ImageView;

import com.milelin.agao.AgaoConfig;
import com.milelin.agao.ImageSaveTask;
import com.milelin.agao.R;
import com.milelin.agao.imageloader.AbsImageLoaderAdapter;
import com.milelin.agao.imageloader.ImageLoadAdapterListener;
import com.milelin.agao.imageloader.ImageLoadOption;
import com.milelin.base.BitmapUtil;
import com.milelin.base.WsUtil;
import com.milelin.base.bean.BaseBean;
import com.milelin.base.bean.JsonColumn;
import com.milelin.base.net.WsNetInterface;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

//素材
public class Sucai extends BaseBean{
	@JsonColumn
	public String id;//id
	@JsonColumn(name = "sucaitype")
	public String sucaitype;//类型
	
	/**
	 * Any positive isshapeperson counts; zero or negative does not.
	 */
	public boolean isShapeOrBodyPerson() {
		return isshapeperson > 0;
	}
	/**
	 * Returns display text in place of a null or empty description; unameNotEmpty below does the
	 * same for the author name.
	 */
	public String descNotEmpty() {
		if(TextUtils.isEmpty(desc)) return "无";
		return desc;
	}
	public String unameNotEmpty() {
		if(TextUtils.isEmpty(uname)) return "未知";
		return uname;
	}
	@JsonColumn(name="previewimg")
	public String bigpreview;//更大的预览图
	
	/**
	 * Only the exact type "person" qualifies; null or empty returns false before the compare.
	 */
	public boolean judgeClickByPixel() {
		if(TextUtils.isEmpty(sucaitype)) return false;
		return TextUtils.equals(sucaitype,"person");
	}
	
	@JsonColumn(name = "ratio")
	public String ratiostr;//宽度上的比例
	public int width,height;//宽高
	public String name;//气泡素材名字：text, rect, oval
	@JsonColumn
	public String subtype;//子类型
	@JsonColumn(name = "uthumb")
	public String thumburl;//缩略图url
	@JsonColumn(name = "imagepath")
	public String url;//素材url
	@JsonColumn
	public int specialType;//特殊类型，见SpecialType常量
	@JsonColumn
	public String uuid;//作者id
	@JsonColumn
	public String uname;//作者名字
	@JsonColumn
	public String desc;//描述
	
	@JsonColumn
	public String catid;//类别id
	
	@JsonColumn
	public String innerrect;//素材内部的矩形
	@JsonColumn
	public float faceheadscale;//人物和头像素材的初始缩放
	@JsonColumn
	public float faceheadyoffset;//人物和头像素材的y轴偏移
	
	@JsonColumn
	public float xoffset;//x轴偏移
	@JsonColumn
	public float yoffset;//y轴偏移
	
	@JsonColumn
	public int state;//状态
	@JsonColumn
	public int isshapeperson;//人形素材或人体
	
	/**
	 * Values for specialType; 0 is an ordinary item.
	 */
	public static final int SpecialTypeNot = 0;//普通素材(不特殊)
	public static final int SpecialTypeDownload = 1;//特殊下载素材
	public static final int SpecialTypeTextBubble = 2;//气泡
	public static final int SpecialTypeTextSticker = 3;//文字素材
	public static final int SpecialTypeRemoveBorder = 4;//去摸边图
	public static final int SpecialTypeNetDisconnect = 5;//网络断开
	/**
	 * True for download, bubble, remove-border and net-disconnect tiles, and for any other nonzero
	 * value except 3. Text stickers stay ordinary, so needDownload still checks their file.
	 */
	public boolean isSpecialType() {
		return specialType != SpecialTypeNot
				&& specialType != SpecialTypeTextSticker;//文字素材不算特殊
	}
	public boolean isDownloadItem() {
		if(specialType == SpecialTypeDownload) return true;
		return false;
	}
	public boolean isTextBubbleItem() {
		if(specialType == SpecialTypeTextBubble) return true;
		return false;
	}
	public boolean isTextStickerItem() {
		if(specialType == SpecialTypeTextSticker) return true;
		return false;
	}
	public boolean isRemoveBorderItem() {
		if(specialType == SpecialTypeRemoveBorder) return true;
		return false;
	}
	public boolean isNetDisconnectItem() {
		if(specialType == SpecialTypeNetDisconnect) return true;
		return false;
	}
	@JsonColumn
	public String thumblocalpath;//缩略图本地路径
	@JsonColumn
	public String localpath;//素材本地路径
	@JsonColumn
	public int resid;//资源id
	@JsonColumn
	public int thumbresid;//缩略图资源id
	
	/**
	 * Extra key shared by settoIntent and fromIntent.
	 */
	public static final String IntentParam_Sucai = "IntentParam_Sucai";

	/**
	 * Factories here pass "" and then set fields by hand.
	 */
	public Sucai(String jsonString) {
		super(jsonString);
	}

	/**
	 * Reads the pixel size of localpath into width and height and classifies the shape. For
	 * 1000x700, 800 > 700 gives "4.3". For 500x700, 600 < 700 gives "3.4". Anything in between
	 * gives "1.1". If the path is null or the size can't be read, all three fields are left
	 * unchanged.
	 */
	protected void parseFileRatio() {
		if(localpath == null) return;
		Point bs = BitmapUtil.getBitmapSize(localpath);
		if(bs == null) return;
		width = bs.x;
		height = bs.y;
		
		if(bs.x * 0.8 > bs.y) {
			ratiostr = "4.3";
		} else if (bs.x * 1.2 < bs.y) {
			ratiostr = "3.4";
		} else {
			ratiostr = "1.1";
		}
	}

	/**
	 * Sets both ids, so thumbnail display and loadBitmap take the drawable before any file or URL.
	 */
	public static Sucai resSucai(int resid) {
		Sucai si = new Sucai("");
		si.resid = resid;
		si.thumbresid = resid;
		return si;
	}

	/**
	 * Returns true only if something was set on the view or handed to the image loader. Tries
	 * thumbresid first, then an existing thumbnail file (returning at once), then the full local
	 * file. A false result tells setImageViewThumbImage to download. The Context is cast to
	 * Activity, so callers must pass an Activity.
	 */
	protected boolean setImageViewWithThumbWithLocalFiles(ImageView iv,Context c,int logo) {
		if(TextUtils.equals(id,"3288")
				|| TextUtils.equals(id,"3286")){
			//调试输出
			WsUtil.err(thumblocalpath);
		}
		boolean gened = false;
		if(thumbresid != 0) {
			iv.setImageResource(thumbresid);
			gened = true;
		} else {
			// Sizes are read only while unknown, so a successful read is not repeated for the same
			// item.
			if((width <= 0 || height <= 0)
					&& !TextUtils.isEmpty(localpath)) {
				Point sz = BitmapUtil.getBitmapSize(localpath);
				if(sz != null) {
					width = sz.x;
					height = sz.y;
				}
			}
			
			if((thumbwidth <= 0 || thumbheight <= 0)
					&& !TextUtils.isEmpty(thumblocalpath)) {
				Point sz = BitmapUtil.getBitmapSize(thumblocalpath);
				if(sz != null) {
					thumbwidth = sz.x;
					thumbheight = sz.y;
				}
			}
			if(!TextUtils.isEmpty(thumblocalpath)) {
				File f = new File(thumblocalpath);
				if(f.exists()) {
					AbsImageLoaderAdapter iadapter = AbsImageLoaderAdapter.createLoaderAdapter((Activity)c);
					iadapter.displayImage((Activity)c, iv, AbsImageLoaderAdapter.fileWrap(thumblocalpath),logo);
					return true;
				}
			}
			// Needs a readable size, so a localpath whose header couldn't be read is skipped and
			// the method returns false.
			if(this.width > 0 && this.height > 0
					&& !TextUtils.isEmpty(localpath)) {
				AbsImageLoaderAdapter iadapter = AbsImageLoaderAdapter.createLoaderAdapter((Activity)c);
				iadapter.displayImage((Activity)c, iv, AbsImageLoaderAdapter.fileWrap(localpath),logo);
				gened = true;
			}
		}
		
		return gened;
	}
	
	/**
	 * Shows the loading drawable first. If no local source works and thumburl is set, it downloads
	 * the thumbnail into the preview folder. The view's tag is set to the target path so that a
	 * late result is drawn only if the view still expects that file.
	 */
	public void setImageViewThumbImage(ImageView iv,Activity c,int logo){
		iv.setImageResource(R.drawable.loading_img);
		iv.setTag(R.string.app_name, "loading");
		if(!this.setImageViewWithThumbWithLocalFiles(iv,c,logo)
				&& !TextUtils.isEmpty(thumburl)) {
			
			String[] us = {thumburl};
			File localf = getSucaiThumbFileWithThumbUrl(c);
			String lf = localf.getAbsolutePath();
			String[] fs = {lf};
			iv.setTag(R.string.app_name, lf);
			ImageSaveTask ast = new ImageSaveTask(c,us,fs) {
			@Override
				protected void onProgressUpdate(Integer... values) {
					int p = values[0];
				}
				@Override
				protected void onPostExecute(String msg) {
					super.onPostExecute(msg);
					// A non-null msg is taken as success. setLocalFileWithUrl then derives both
					// local paths from the URLs before the file is checked.
					if(msg != null) {
						Sucai.this.setLocalFileWithUrl(c);
						File lf = new File(fs[0]);
						if(lf.exists()) {
							Sucai.this.thumblocalpath = fs[0];
							String tag = (String) iv.getTag(R.string.app_name);
							// Stops a recycled view, whose tag now names another file, from being
							// overwritten by this result.
							if(TextUtils.equals(tag, 
									lf.getAbsolutePath())) {
								Sucai.this.setImageViewWithThumbWithLocalFiles(iv,c,logo);
							}
						}
					} else {
						// A null msg means the download failed.
						iv.setImageResource(R.drawable.loading_failed);
					}
				}
			};
			ast.execute(0);
		}
	}
	
	public void loadBitmap(Activity a, ImageLoadAdapterListener flImageLoadListener ) {
		
		AbsImageLoaderAdapter iadapter = AbsImageLoaderAdapter.createLoaderAdapter(a);
		
		ImageLoadOption opt = new ImageLoadOption();
		opt.loadOriginImage = true;
		if(resid != 0) {
			String url = "drawable://" + resid;
			iadapter.loadImage(a, url, flImageLoadListener, opt);
			
		} else if(!TextUtils.isEmpty(localpath)) {
			iadapter.loadImage(a, AbsImageLoaderAdapter.fileWrap(localpath)
					, flImageLoadListener,opt);
			
		} else if(!TextUtils.isEmpty(url)) {
			iadapter.loadImage(a, url,flImageLoadListener, opt);
		}
	}

	/**
	 * Lists the local files in the "_pre" subtype folder of the given type.
	 */
	public static List<Sucai> preCopySucaiList(
			Context c,String sucaitype) {
		return Sucai.localFileSucaiList(c
				, sucaitype, "_pre");
	}

	/**
	 * Placeholder tile for the download entry. Its special type makes needDownload return false.
	 */
	public static Sucai getDownloadSucai(String sucaitype,String subtype
			) {
		Sucai s = new Sucai("");
		s.specialType = Sucai.SpecialTypeDownload;
		s.sucaitype = sucaitype;
		s.subtype = subtype;
		s.thumbresid = R.drawable.download_item_icon;
		return s;
	}

	public static Sucai getNetDisconnectSucai(String sucaitype,String subtype
			) {
		Sucai s = new Sucai("");
		s.specialType = Sucai.SpecialTypeNetDisconnect;
		s.sucaitype = sucaitype;
		s.subtype = subtype;
		s.thumbresid = R.drawable.loading_failed;
		return s;
	}
	public void settoIntent(Intent intent) {
		intent.putExtra(IntentParam_Sucai, this.toString());
	}
	/**
	 * Rebuilds an item from the string settoIntent stored. Returns null if the intent is null or
	 * the extra is missing or empty.
	 */
	public static Sucai fromIntent(Intent intent) {
		Sucai si = null;
		if(intent != null) {
			String js = intent.getStringExtra(IntentParam_Sucai);
			if(!TextUtils.isEmpty(js)) {
				si = new Sucai(js);
			}
		}
		return si;
	}
	
	/**
	 * Makes one "touxiang" item per file in the head folder, using the same file as thumbnail and
	 * full image, in listFiles order.
	 */
	public static List<Sucai> localHeadSucaiList(Context c){
		List<Sucai> sucais = new ArrayList<Sucai>();
		File head = AgaoConfig.headSaveDir(c);
		File[] fs = head.listFiles();
		for(int i=0;i<fs.length;i++) {
			File f = fs[i];
			Sucai hs = new Sucai("");
			hs.sucaitype = "touxiang";
			hs.thumblocalpath = f.getAbsolutePath();
			hs.localpath = f.getAbsolutePath();
			sucais.add(hs);
		}
		
		return sucais;
	}
	public int thumbwidth,thumbheight;//缩略图宽高
	/**
	 * Finds a file in the preview folder whose name without extension equals that of localpath,
	 * checking the old preview folder only when the new one gives no match or can't be listed.
	 * Returns the first match, or null if there is none or localpath is empty.
	 */
	public File getSucaiThumbFileByLocalpathIfThumbExist(Context c) {
		if(!TextUtils.isEmpty(localpath)) {
			final String fname = WsUtil.getFileNameWithoutExtname(new File(localpath));
			File preDir = AgaoConfig.sucaiPreviewDirWithSucaitype(c
					, sucaitype, subtype);
			FileFilter filter = new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					String fname2 = WsUtil.getFileNameWithoutExtname(pathname);
					return TextUtils.equals(fname2, fname);
				}
			};
			File[] thumbfiles = preDir.listFiles(filter);
			//为了兼容旧的preview路径
			if(thumbfiles == null || thumbfiles.length <=0) {
				File oldDir = AgaoConfig.sucaiOldPreviewDirWithSucaitype(c, sucaitype, subtype);
				File[] fileolds = oldDir.listFiles(filter);
				if(fileolds != null && fileolds.length > 0) {
					return fileolds[0];
				}
				return null;
			}
			return thumbfiles[0];
		}
		return null;
	}
	
	/**
	 * Hair names carry the y offset in the last "_" part before the first dot, and "f" means
	 * negative. "12_f108.0.jpg.sc" gives -108. Splitting at the first dot drops the ".0", so only
	 * whole offsets survive the round trip. A name without "_" (a cropped photo) carries none.
	 */
	public void parseFromFileName(){
		if(!TextUtils.isEmpty(localpath)) {
			File f = new File(localpath);
			parseFileRatio();
			if(TextUtils.equals(sucaitype, "hair") && f.getName().contains("_")) {
				String fname = f.getName();
				String[] fnames = fname.split("\\.");
				String sparam = fnames[0];
				sparam = sparam.split("\\_")[sparam.split("\\_").length - 1];
				if(sparam.startsWith("f")) {
					sparam = sparam.substring("f".length());
					// A last "_" part that isn't an integer makes parseInt throw, so hair files
					// must follow the naming above.
					yoffset = -Integer.parseInt(sparam);
				} else {
					yoffset = Integer.parseInt(sparam);
				}
			}
		}
	}
	/**
	 * Builds items from the download folder, newest first. Each item gets a matching preview file
	 * as thumbnail, or the file itself if there is none, and then its ratio and offset parsed from
	 * the file. Returns an empty list if the folder can't be listed.
	 */
	public static List<Sucai> localFileSucaiList(Context c
			,String sucaitype,String subtype){
		WsUtil.err("localFileSucaiList " + sucaitype + "," + subtype);
		List<Sucai> sns = new ArrayList<Sucai>();
		File sucaiFile = AgaoConfig.sucaiDownloadDir(c
				, sucaitype,subtype);
		File[] fs = sucaiFile.listFiles();
		if(fs != null) {
			Arrays.sort(fs, new Comparator<File>() {
				@Override
				public int compare(File lhs, File rhs) {
					// Returns the sign of the long difference instead of casting it to int, which
					// could overflow for gaps above about 24 days of milliseconds.
					long r = rhs.lastModified() - lhs.lastModified();
					int retval = 0;
					if(r > 0) retval = 1;
					else if (r < 0) retval = -1;
					return retval;
				}
			});
			// Only "word" items in subtype "182" are marked as text stickers.
			final boolean isBubble = sucaitype.equals("word")
					&& subtype.equals("182");
			Calendar c1 = Calendar.getInstance();
			for(int i=0;i<fs.length;i++) {
				File f = fs[i];
				c1.setTimeInMillis(f.lastModified());
				
				Sucai sn = new Sucai("");
				sn.sucaitype = sucaitype;
				sn.subtype = subtype;
				sn.localpath = f.getAbsolutePath();
				// Needs sucaitype, subtype and localpath already set, since the preview folder and
				// name come from them.
				File thumbFile = sn.getSucaiThumbFileByLocalpathIfThumbExist(c);
				if(thumbFile != null && thumbFile.exists()) {
					sn.thumblocalpath = thumbFile.getAbsolutePath();
				} else {
					sn.thumblocalpath = sn.localpath;
				}
				sn.parseFromFileName();
				if(isBubble) {
					sn.specialType = Sucai.SpecialTypeTextSticker;
				}
				sns.add(sn);
			}
		}
		return sns;
		
	}
	/**
	 * Builds the file name as id, then for hair "_", "f" if negative, and abs(yoffset), then the
	 * URL's extension or "png", then ".sc". For id "12", yoffset -108 and a "jpg" URL this gives
	 * "12_f108.0.jpg.sc", because yoffset is a float. getName keeps only the last path segment.
	 */
	private String sucaiFileNameWithUrl(String durl) {
		String sf = id;
		if(TextUtils.equals("hair", sucaitype)) {
			sf += "_";
			if(yoffset < 0) {
				sf += "f";
			}
			sf += Math.abs(yoffset);
		}
		String ext = WsUtil.getPathExtname(durl);
		if(!TextUtils.isEmpty(ext)) {
			sf += "." + ext ;
		} else {
			sf += ".png" ;
		}
		
		return new File(sf + ".sc").getName();
	}
	public void fixRelativeUrl(){
		this.thumburl = WsNetInterface.fixRelativeUrl(thumburl);
		this.url = WsNetInterface.fixRelativeUrl(url);
	}
	/**
	 * Points both paths at the expected download file even if it doesn't exist yet. The thumbnail
	 * path is then replaced only by a preview file that exists.
	 */
	public void setLocalFileWithUrl(Context c){
		File sf = getSucaiFileWithUrl(c);
		if(sf != null) {
			this.localpath = sf.getAbsolutePath();
			this.thumblocalpath = sf.getAbsolutePath();
		}
		sf = getSucaiThumbFileWithThumbUrl(c);
		if(sf != null 
				&& sf.exists()) {
			this.thumblocalpath = sf.getAbsolutePath();
		}
	}
	/**
	 * Special items never download; other items download unless localpath names an existing file.
	 */
	public boolean needDownload(){
		if(this.isSpecialType()) return false;
		if(!TextUtils.isEmpty(localpath)) {
			File f = new File(localpath);
			if(f.exists()) return false;
		}
		return true;
	}
	public String sucaiFilenameFromUrl() {
		return sucaiFileNameWithUrl(url);
	}
	public String sucaiThumbFilenameFromThumbUrl() {
		return sucaiFileNameWithUrl(thumburl);
	}
	/**
	 * The name always ends in ".sc", so this is non-null in practice; the file may not exist yet.
	 */
	public File getSucaiThumbFileWithThumbUrl(Context c) {
		String fs = sucaiThumbFilenameFromThumbUrl();
		if(!TextUtils.isEmpty(fs)) {
			File preDir = AgaoConfig.sucaiPreviewDirWithSucaitype(c
					, sucaitype, subtype);
			return new File(preDir,fs);
		}
		return null;
	}
	public File getSucaiFileWithUrl(Context c) {
		String fs = sucaiFilenameFromUrl();
		if(!TextUtils.isEmpty(fs)) {
			File sucaiDir =AgaoConfig.sucaiDownloadDir(c, sucaitype, subtype);
			return new File(sucaiDir,fs);
		}
		return null;
	}
	public boolean isStickerItem() {
		return sucaitype != null &&
				(sucaitype.equals("person")
				|| sucaitype.equals("sticker")
				|| sucaitype.equals("word")
				|| sucaitype.equals("touxiang"));
	}
	
	/**
	 * Takes the part before the first "." and then before the first "_", so "12_f108.0.jpg.sc"
	 * gives "12". Returns "" if localpath is empty.
	 */
	public String getSucaiIdFromFilename() {
		if(!TextUtils.isEmpty(localpath)) {
			File lf = new File(localpath);
			String[] fs = lf.getName().split("\\.");
			fs = fs[0].split("\\_");
			return fs[0];
		}
		return "";
	}
	public String downloadDialogPreviewUrl() {
		if(!TextUtils.isEmpty(bigpreview)) {
			return bigpreview;
		}
		return thumburl;
	}
	/**
	 * Drawable items are never parsed from a file name, so yoffset is set here by hand.
	 */
	public static Sucai getDefaultManFace(Context c) {
		Sucai fs = new Sucai("");
		fs.resid  = R.drawable.boyhair1_f108;
		fs.thumbresid  = R.drawable.boyhair1_f108;
		fs.yoffset = -108;
		return fs;
	}
	public static Sucai getDefaultWomanFace(Context c) {
		Sucai fs = new Sucai("");
		fs.resid  = R.drawable.girlhair1_f90;
		fs.thumbresid  = R.drawable.girlhair1_f90;
		fs.yoffset = -90;
		return fs;
	}
	
	/**
	 * Averages the four corner points; for (0,0),(10,0),(0,20),(10,20) the result is (5,10).
	 * Returns null when innerrect is invalid.
	 */
	public PointF getInnerRectCenter(float scale) {
		PointF p = new PointF();
		float[] pts = getInnerPoints(scale);
		if(pts == null) return null;
		p.x = ( pts[0] + pts[2] + pts[4] + pts[6] )/ 4;
		p.y = ( pts[1] + pts[3] + pts[5] + pts[7] )/ 4;
		return p;
	}
	
	public float[] getRotateScaleAndTransFromInnerRect(
			Bitmap b,float scale) {
		if(b == null) return null;
		float bw = b.getWidth();
		float bh = b.getHeight();
		return getRotateScaleAndTransFromInnerRect(bw,bh,scale);
	}
	
	/**
	 * Returns {rotation in radians, sx, sy, dx, dy}. For corners (10,20),(210,20),(10,120) with bw
	 * 100 and bh 50, the matrix scales by 2 and translates by (10,20), giving {0, 2, 2, 10, 20}.
	 */
	public float[] getRotateScaleAndTransFromInnerRect(
			float bw,float bh,float scale) {
		Matrix m = getInnerMatrixFromInnerRect(bw, bh, scale);
		if(m == null) return null;
		float[] values = new float[9];
		m.getValues(values);
		// Scale magnitudes come from the matrix rows (a rotation followed by axis scales), keeping
		// the sign of the diagonal entry.
		float sx = (float) (Math.signum(values[Matrix.MSCALE_X])*Math.sqrt(values[Matrix.MSCALE_X]*values[Matrix.MSCALE_X] 
				+ values[Matrix.MSKEW_X ]*values[Matrix.MSKEW_X ]));
		float sy = (float) (Math.signum(values[Matrix.MSCALE_Y])*Math.sqrt(
				values[Matrix.MSKEW_Y]*values[Matrix.MSKEW_Y] 
				+ values[Matrix.MSCALE_Y ]*values[Matrix.MSCALE_Y ]));
		float rotate = (float) Math.atan2(values[Matrix.MSKEW_Y]
				, values[Matrix.MSCALE_Y ]);
		float dx = values[Matrix.MTRANS_X];
		float dy = values[Matrix.MTRANS_Y];
		return new float[]{rotate
				,sx,sy
				,dx,dy};
		
	}

	/**
	 * innerrect holds coordinates separated by ";" or ",", and at least 8 numbers are needed;
	 * extras are ignored. Any number that can't be parsed makes the result null. Each value is
	 * multiplied by scale.
	 */
	public float[] getInnerPoints(float scale) {
		if(innerrect == null) return null;
		String[] strs = innerrect.replace(";", ",").split(",");
		if(strs.length < 8) return null;
		float[] pts = new float[8];
		int i;
		int count = Math.min(strs.length, pts.length);
		for(i=0;i<count;i++) {
			try {
				pts[i] = Float.parseFloat(strs[i]);
				pts[i] *= scale;
			} catch (Exception e) {
				return  null;
			}				
		}
		return pts;
	}
	/**
	 * 根据内部矩形的点计算把bw x bh的图映射到内部矩形的矩阵
	 * @param bw 宽
	 * @param bh 高
	 * @param scale 点坐标的缩放
	 * @return 矩阵，内部矩形无效时返回null
	 */
	public Matrix getInnerMatrixFromInnerRect(float bw,float bh,float scale) {
		if(innerrect == null) return null;
		String[] strs = innerrect.replace(";", ",").split(",");
		if(strs.length < 6) return null;
		float[] pts = getInnerPoints(scale);
		if(pts == null) return null;
		float[] dst = {1,0,0
				,0,1,0
				,0,0,1};
		
		// Builds an affine map from three corners: (0,0) goes to pts0,1, (bw,0) to pts2,3 and
		// (0,bh) to pts4,5. The fourth corner is not used. A zero bw or bh divides by zero.
		dst[Matrix.MTRANS_X] = pts[0];
		dst[Matrix.MTRANS_Y] = pts[1];
		dst[Matrix.MSCALE_X] = (pts[2] - dst[Matrix.MTRANS_X])/bw;
		dst[Matrix.MSKEW_Y] = (pts[3] - dst[Matrix.MTRANS_Y])/bw;
		dst[Matrix.MSKEW_X] = (pts[4] - dst[Matrix.MTRANS_X])/bh;
		dst[Matrix.MSCALE_Y] = (pts[5] - dst[Matrix.MTRANS_Y])/bh;
		
		Matrix m = new Matrix();
		m.setValues(dst);
		{
			float[] ptsall = new float[2];
			float[] ptsin = new float[2];
			ptsin[0] = bw;
			ptsin[1] = bh;
			m.mapPoints(ptsall, ptsin);
			WsUtil.err("=======from("+bw+","+bh+")==>("+ptsall[0]+","+ptsall[1]+")");
		}
		
		return m;
	}
	
}
