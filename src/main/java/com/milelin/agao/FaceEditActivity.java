/*
 * Hosts the face editor: a title bar, the editing area and a toolbar of hair and decoration items.
 * Intent extras pick the face image, the shape scale and the gender, and an optional body material
 * switches the screen into body mode. Toolbar clicks and loader callbacks keep sucaiType, subtype
 * and currentSubIdx in step with what the toolbar shows. The Save or Next button exports the
 * edited bitmap on a worker task. The saved file then goes either to the share page or to
 * ImageEditActivity.
 */
package com.milelin.agao;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.umeng.analytics.MobclickAgent;
import com.milelin.agao.beans.Sucai;
import com.milelin.agao.beans.SucaiCat;
import com.milelin.agao.beans.SucaiCatList;
import com.milelin.agao.fragments.FaceEditFrag;
import com.milelin.agao.fragments.FaceEditToolbarFrag;
import com.milelin.agao.fragments.TitleFrag;
import com.milelin.agao.imageloader.AbsImageLoaderAdapter;
import com.milelin.agao.imageloader.ImageLoadAdapterListener;
import com.milelin.base.BaseActivity;
import com.milelin.base.BitmapUtil;
import com.milelin.base.WaitingTask;
import com.milelin.base.WsUtil;
import com.milelin.base.bean.FaceCatBean;
import com.milelin.base.dialog.SucaiDownloadDlg;
import com.milelin.base.views.FaceStickerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 头像编辑父页面Activity, 包括三个fragment, 1, 标题; 2编辑区; 3编辑工具区
 * */
public class FaceEditActivity extends BaseActivity implements FaceEditToolbarFrag.FaceEditToolbarItemClickListener, View.OnClickListener, SucaiCatAndResLoader.SucaiAndCatLoadListener {

	/**
	 * Toolbar positions of the hair and addition categories, in the order onViewInited lists them.
	 */
	public static final int ShowingType_Hair = 0;
	public static final int ShowingType_Addition = 1;
	
	/**
	 * The title fragment comes from the layout by id, so it exists before onCreate sets its texts.
	 * The other two fragments are added in code.
	 */
	TitleFrag titleFrag;
	FaceEditFrag faceEditFrag;
	
	FaceEditToolbarFrag toolbarFrag; // 工具区 发型/装饰 按钮在这里
	
	String facefile;
	/**
	 * Read in getDataFromIntent and copied into faceEditFrag in onCreate. Defaults are 1 for the
	 * scale and 0 for the gender.
	 */
	float faceShapeScale;
	int facegender;
	
	SucaiCatAndResLoader sucaiLoader;
	/**
	 * Material type now shown in the toolbar, "hair" or "addition". It is set only by
	 * onChangeSucaiTypeAndSubType, and while it is empty, every list reload is skipped.
	 */
	String sucaiType = "";
	String subtype = "";
	/**
	 * 0 means the recommended entry of the subcategory list is selected. Any other value is a real
	 * subcategory, and onActivityResult uses it to choose between the recommended list and the
	 * local list.
	 */
	int currentSubIdx = 0;

	Sucai currentFaceSucai;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faceedit_layout);
		
		sucaiLoader = new SucaiCatAndResLoader(this, this);
		
		titleFrag = (TitleFrag) getFragmentManager().findFragmentById(R.id.title_frag);
		titleFrag.titleTextView.setText("百变");
		titleFrag.titleRightTextView.setOnClickListener(this);
		
		// Looks the fragment up by tag first, so one the framework restored after recreation is
		// reused instead of being added twice.
		faceEditFrag = (FaceEditFrag) getFragmentManager().findFragmentByTag("faceEditFrag");
		if (faceEditFrag == null) {
			faceEditFrag = new FaceEditFrag();
		}
		// A body material in the intent turns on body mode. It changes the title, the right button
		// text, the analytics event, and later the export and save path.
		Sucai bodysucai = Sucai.fromIntent(getIntent());
		if (bodysucai != null) {
			faceEditFrag.usingsucai = bodysucai;
			titleFrag.titleTextView.setText("变身");
			
			MobclickAgent.onEvent(this, "newevent_Body");
		} else
			MobclickAgent.onEvent(this, "newevent_Face");
		titleFrag.setRightText("下一步");
		if (bodysucai != null)
			titleFrag.setRightText("保存");
		
		// Must run before the three assignments below, which copy the fields it reads into the
		// fragment.
		getDataFromIntent();
		
		faceEditFrag.faceShapeScale = faceShapeScale;
		faceEditFrag.facegender = facegender;
		faceEditFrag.setSelectImageFile(facefile, this);
		
		setContentFrag(faceEditFrag, R.id.imgedit_frag_layout, "faceEditFrag");
		
		
		
		toolbarFrag = (FaceEditToolbarFrag) getFragmentManager().findFragmentByTag("toolbarFrag");
		if (toolbarFrag == null) {
			toolbarFrag = new FaceEditToolbarFrag();
		}
		// Set the listener before the fragment is attached, so that onViewInited, which fills the
		// category list, can reach this activity.
		toolbarFrag.setFaceEditToolbarItemClickListener(this);
		setContentFrag(toolbarFrag, R.id.imageedittoolbar_layout, "toolbarFrag");
	}

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

	void getDataFromIntent() {
		Intent intent = getIntent();
		facefile = intent.getStringExtra("IntentParam_BitmapPath");
		faceShapeScale = intent.getFloatExtra("IntentParam_ShapeScale", 1f);
		facegender = intent.getIntExtra("IntentParams_Gender", 0);
	}
	
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.title_right_tv:
			nextStep();
			break;
			
			default:
				break;
		}
	}
	
	void nextStep() {
		// The bitmap is exported and written on the background thread. onPostExecute then runs on
		// the UI thread and gets the saved path, or null if the export or the write failed.
		new WaitingTask<String> (this) {
			@SuppressLint("SimpleDateFormat")
			protected String doInBackground(Integer... params) {
				String filepath = null;
				
				Bitmap bitmap;
				if (faceEditFrag.usingsucai != null)
					bitmap = faceEditFrag.exportFaceBodyEditBitmap();
				else
					bitmap = faceEditFrag.exportFaceEditBitmap();
				if (bitmap != null) {
					String filename = WsUtil.currentMillionSecondToString() + ".png.sc";
					File file = new File(AgaoConfig.headSaveDir(FaceEditActivity.this), filename);
					boolean ret = false;

					// Clears the loader's disk and memory entries for the target path first, so
					// later loads of that path read the new file and not a cached image.
					AbsImageLoaderAdapter adapter = AbsImageLoaderAdapter.createLoaderAdapter(FaceEditActivity.this);
					adapter.removeFromDiskCache(FaceEditActivity.this, AbsImageLoaderAdapter.fileWrap(file.getAbsolutePath()));
					adapter.removeFromMemCache(FaceEditActivity.this, AbsImageLoaderAdapter.fileWrap(file.getAbsolutePath()));
					
					// A body material that is not a shape or body-person type produces a final
					// picture. It is stamped with the app mark and saved to the gallery as a .jpg
					// named by a "yyyyMMdd.kkmmss" timestamp, where kk gives hours 1 to 24. Every
					// other case writes a ".png.sc" file into the head save directory for further
					// editing.
					if (faceEditFrag.usingsucai != null && !faceEditFrag.usingsucai.isShapeOrBodyPerson()) {
						file = AgaoConfig.outFileDir(FaceEditActivity.this);
						SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd.kkmmss");  
						String sdt = df.format(new Date(System.currentTimeMillis()));
						file = new File(file, sdt + ".jpg");

						Canvas canvas = new Canvas(bitmap);
						AgaoConfig.addAppMarkImage(FaceEditActivity.this, canvas);
						ret = BitmapUtil.saveToLibrary(FaceEditActivity.this, bitmap, file.getAbsolutePath());
					} else {
						ret = BitmapUtil.saveBitmap(bitmap, file.getAbsolutePath());
					}
					// The bitmap is recycled whether or not the save worked, so it must not be
					// used after this line.
					bitmap.recycle();
					
					if (ret) {
						filepath = file.getAbsolutePath();
					}
				}

				return filepath;
			};
			
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (result != null) {
					nextStepSavedBitmap(result);
				} else {
					WsUtil.toastUser(FaceEditActivity.this, "内存或磁盘空间不足,请重试");
				}
			};
			
		}.execute(0);
	}
	
	void nextStepSavedBitmap(String filepath) {
		// Uses the same test as the save branch in nextStep, so the path given here always matches
		// where the file was written.
		if (faceEditFrag.usingsucai != null && !faceEditFrag.usingsucai.isShapeOrBodyPerson()) {
			gotoShare(filepath);
			MobclickAgent.onEvent(this, "newevent_bodydone");
		} else {
			gotoDIY(filepath, false);
		}
	}

	protected void gotoShare(String filepath) {
		AgaoHelper.opensharePage(FaceEditActivity.this, filepath, "newevent_bodyshare");
		finish();
		WsUtil.toastUser(this, "已保存到相册");
	}
	
	void gotoDIY(String filepath, boolean isasbg) {
		// Releases the head bitmap before the next screen starts. The activity finishes even when
		// filepath is empty, in which case no editor is opened.
		faceEditFrag.faceHeadView.recycleBitmap();
		
		if (!TextUtils.isEmpty(filepath)) {
			Intent intent = new Intent();
			intent.setClass(this, ImageEditActivity.class);
			intent.putExtra("IntentParam_BitmapPath", filepath);
			if (isasbg) intent.putExtra("IntentParam_BitmapAsBg", true);
			startActivity(intent);
		}
		WsUtil.onOutOfMemory();
		finish();
	}
	
	@Override
	public void onViewInited() {
		List<FaceCatBean> items = new ArrayList<FaceCatBean>();
		items.add(new FaceCatBean("发型", R.drawable.faceedit_hair_icon));
		items.add(new FaceCatBean("装饰", R.drawable.faceedit_addition_icon));
		toolbarFrag.setCatLists(items, 0);
		
		sucaiLoader.fetchSubcats("hair");
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	
	void gotoSucaiActivity(String type, String subtype) {
		Intent intent = AgaoConfig.sucaiListIntent(this, type, subtype, null);
		startActivityForResult(intent, IntentRequest_Sucai);
	}
	
	/**
	 * Returns true only when a ready material was applied. Special items, downloads, failed
	 * network checks and a second tap on the hair already in use return false.
	 */
	boolean onSucaiImageItemClick(Sucai sucai) {
		if (sucai.isSpecialType()) {
			if (sucai.isNetDisconnectItem()) {
				sucaiLoader.fetchSubcats(sucai.sucaitype);
			}
			if (sucai.isDownloadItem()) {
				gotoSucaiActivity(sucaiType, sucai.subtype);
			}
		} else if (sucai.needDownload()) { // 可以下载和加载则下载并加载
			if (WsUtil.isNetConnected(this)) {
				// An item with no local thumbnail is not downloaded. Instead, the recommended list
				// for the first subcategory is reloaded.
				if (TextUtils.isEmpty(sucai.thumblocalpath)) { // 先加载相关子类
					String tsubtype = null;
					SucaiCatList list = toolbarFrag.getSubCats();
					if (list != null && list.subcats != null && list.subcats.size() > 0) {
						SucaiCat subcat = list.subcats.get(0);
						tsubtype = subcat.id + "";
					}
					
					if (!TextUtils.isEmpty(sucaiType))
						sucaiLoader.loadAndShowRecommSucaiList(sucaiType, tsubtype);
				} else {// 下载
					// The download starts only when the user confirms in the dialog. The result
					// comes back through downloadSucaiSuccess or downloadSucaiFailed.
					SucaiDownloadDlg dlg = new SucaiDownloadDlg(this, sucai, new View.OnClickListener() {
						public void onClick(View v) {
							sucaiLoader.downloadSucai(sucai);
						}
					});
					dlg.show(getFragmentManager(), "");
				}
			} else {
				WsUtil.toastUser(this, "请连接网络");
			}
		} else {
			if (TextUtils.equals(sucaiType, "hair")) {
				// Compares by reference, so tapping the hair already in use does nothing and
				// returns false.
				if (currentFaceSucai == sucai) return false;
				currentFaceSucai = sucai;
				faceEditFrag.onFaceSucaiSelect(sucai);
			} else { // 加载图片并添加到贴纸视图
				// Decorations are loaded as bitmaps and added to the sticker view. The wait dialog
				// is closed on both success and failure.
				WaitingTask.showWait(FaceEditActivity.this, "正在加载..");
				sucai.loadBitmap(this, new ImageLoadAdapterListener() {
					@Override
					public void onLoadingFailed(String imageUri, View view, String failReason) {
						WaitingTask.closeDialog();
						WsUtil.toastUser(FaceEditActivity.this, "图片加载失败");
					}
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						WaitingTask.closeDialog();
						if (loadedImage != null) {
							FaceStickerView fv = faceEditFrag.getFaceStickerView();
							fv.addBitImage(loadedImage, sucai.judgeClickByPixel());
						}
					}
					
				});
			}
			HashMap<String, String> event = new HashMap<String, String>();
			return true;
		}
		return false;
	}
	
	boolean onSubcatItemClick(SucaiCat subcat, int position) {
		currentSubIdx = position;
		// Position 0 loads the recommended list for the category. Other positions load the local
		// list for the chosen subcategory id.
		if (position == 0) { // 显示子项列表
			if (!TextUtils.isEmpty(sucaiType))
				sucaiLoader.loadAndShowRecommSucaiList(sucaiType, subcat.id + "");
		} else {
			WsUtil.err("faceedit_subcatlistview");
			if (!TextUtils.isEmpty(sucaiType))
				sucaiLoader.loadAndShowLocalSucaiList(sucaiType, subcat.id + "", false);
		}
		return true;
	}
	@Override
	public boolean onFaceEditToolbarItemClick(int viewid, int position, Object item) {
		boolean hasshow = true;

		if (viewid == R.id.faceedit_miditemlistview) {
			Sucai sucai = (Sucai)item;
			hasshow = onSucaiImageItemClick(sucai);
		} else if (viewid == R.id.faceedit_catlayout) { // 发型/装饰列表
			// Switching between hair and decoration resets the selection to the recommended entry
			// before the new subcategories load.
			currentSubIdx = 0;
			if (position == ShowingType_Hair)
				sucaiLoader.fetchSubcats("hair");
			else 
				sucaiLoader.fetchSubcats("addition");
		} else if (viewid == R.id.faceedit_subcatlistview) { // 子类列表
			SucaiCatList subCats = toolbarFrag.getSubCats();
			// Position 0 is the recommended entry and always maps to the first subcategory. Only
			// positions above 0 take the clicked item.
			SucaiCat cat = subCats.subcats.get(0);
			if (position > 0) cat = (SucaiCat)item;
			hasshow = onSubcatItemClick(cat, position);
		} 
		return hasshow;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After the material list screen returns, the current list is reloaded so newly downloaded
		// items appear. Any material sent back in the result is then applied by type, the same way
		// a toolbar tap applies it.
		if (requestCode == IntentRequest_Sucai && resultCode == RESULT_OK) {
			if (currentSubIdx == 0) {
				String tsubtype = null;
				SucaiCatList list = toolbarFrag.getSubCats();
				if (list != null && list.subcats != null && list.subcats.size() > 0) {
					SucaiCat subcat = list.subcats.get(0);
					tsubtype = subcat.id + "";
				}
				if (TextUtils.isEmpty(sucaiType))
					return;
				sucaiLoader.loadAndShowRecommSucaiList(sucaiType, tsubtype);
			} else {
				if (TextUtils.isEmpty(sucaiType))
					return;
				// Reloads using the stored subtype field, not the subcategory at currentSubIdx.
				sucaiLoader.loadAndShowLocalSucaiList(sucaiType, subtype, false);
			}
			final Sucai sucai = Sucai.fromIntent(data);
			if (sucai != null) {
				if ("hair".equals(sucai.sucaitype)) {
					currentFaceSucai = sucai;
					faceEditFrag.onFaceSucaiSelect(sucai);
				} else if ("addition".equals(sucai.sucaitype)) {
					WaitingTask.showWait(FaceEditActivity.this, "正在加载..");
					sucai.loadBitmap(this, new ImageLoadAdapterListener() {
						@Override
						public void onLoadingFailed(String imageUri, View view, String failReason) {
							WaitingTask.closeDialog();
							WsUtil.toastUser(FaceEditActivity.this, "图片加载失败");
						}
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							WaitingTask.closeDialog();
							if (loadedImage != null) {
								FaceStickerView fv = faceEditFrag.getFaceStickerView();
								fv.addBitImage(loadedImage, sucai.judgeClickByPixel());
							}
						}
						
					});
				}
			}
		}
	}


	@Override
	public void onBackPressed() {
		// Back never leaves the screen directly. The activity finishes only when the user confirms
		// exit in this dialog.
		ConfirmDialog dlg = new ConfirmDialog(this, "正在编辑头像，是否放弃当前操作并退出？", "退出", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		dlg.show();
	}
	@Override
	public void onLoadSucaiResListSuccess(List<Sucai> list) {
		if (!list.isEmpty()) {
			Sucai sucai = list.get(0);
			// The list is shown only if its first item matches the current type and subtype. A
			// late response for a category the user has already left is therefore dropped.
			if (sucai != null && TextUtils.equals(sucaiType, sucai.sucaitype) && TextUtils.equals(subtype, sucai.subtype)) {
				toolbarFrag.setItemList(list);
			}
		}
	}
	@Override
	public void onSucaiSubCatLoaded(String sucaitype, SucaiCatList catlist) {
		// Hair mode makes only the hair sticker editable and shows the face-pan and scale
		// controls. Decoration mode locks the hair and hides them.
		if (TextUtils.equals(sucaitype, "hair")) {
			FaceStickerView fv = faceEditFrag.getFaceStickerView();
			fv.setJustHairEditable();
			faceEditFrag.facepanLayout.setVisibility(View.VISIBLE);
			faceEditFrag.scaleLayout.setVisibility(View.VISIBLE);
		} else {
			FaceStickerView fv = faceEditFrag.getFaceStickerView();
			fv.setJustHairNotEditable();
			faceEditFrag.facepanLayout.setVisibility(View.GONE);
			faceEditFrag.scaleLayout.setVisibility(View.GONE);
		}
		// Selects index 1 when there are two or more subcategories, otherwise 0. For example, 3
		// subcategories select 1 and a single one selects 0.
		toolbarFrag.setSubCats(catlist, catlist != null && catlist.subcats.size() > 1 ? 1 : 0);
	}

	@Override
	public void onChangeSucaiTypeAndSubType(String type, String subtype) {
		this.sucaiType = type;
		this.subtype = subtype;
		
		currentSubIdx = 0;
		SucaiCatList sucaiCatList = toolbarFrag.subcatItems;
		if (sucaiCatList != null && sucaiCatList.subcats != null) {
			// Counting starts at 1, so a match on the first subcategory gives 1, which keeps 0 for
			// the recommended entry. With no match the index stays 0.
			int i = 1;
			for (SucaiCat sc : sucaiCatList.subcats) {
				if (subtype.equals(sc.id)) {
					currentSubIdx = i;
					break;
				}
				i++;
			}
		}
	}
	@Override
	public void downloadSucaiSuccess(Sucai sc) {
		List<Sucai> list = toolbarFrag.getMidItemList();

		// Refreshes the local file of every item in the middle list, not only the one just
		// downloaded, and then resets the list so the toolbar redraws.
		for (int i = 0; i < list.size(); i++) {
			Sucai sucai = list.get(i);
			sucai.setLocalFileWithUrl(this);
		}
		toolbarFrag.setItemList(list);
	}
	
	@Override
	public void downloadSucaiFailed(Sucai sc) {
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sticker items are recycled after super.onDestroy, and only if the fragment still has a
		// sticker view.
		FaceStickerView stickerView = faceEditFrag.getFaceStickerView();
		if (stickerView != null) stickerView.recycleAllStickerItems();
	}
}
