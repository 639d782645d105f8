/*
 * Runs a photo-editing screen built from three fragments: a title bar, an editing canvas
 * (background, border, stickers, text bubbles) and a toolbar that lists material types,
 * sub-categories and items. Toolbar clicks go through sucaiRootCatClickAndSelect and
 * onSubCatItemClick to SucaiCatAndResLoader, whose callbacks fill the toolbar. Item clicks then
 * place material on the canvas. Results from the material list, head manager, image picker, camera
 * and crop screens return through onActivityResult and change the background, border or stickers.
 * Bitmaps are freed in onPause by saveMemory and restored in onResume by reloadItems, and a
 * returned material waits in activityResultSucai until that reload finishes. Export renders the
 * canvas off the UI thread, saves it to a file and opens FilterActivity with the path.
 */
package com.milelin.agao;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import com.umeng.analytics.MobclickAgent;
import com.milelin.agao.beans.Sucai;
import com.milelin.agao.beans.SucaiCat;
import com.milelin.agao.beans.SucaiCatList;
import com.milelin.agao.camera.CameraActivity;
import com.milelin.agao.crop.CropActivity;
import com.milelin.agao.filter.FilterActivity;
import com.milelin.agao.fragments.ImageEditRootCatFrag;
import com.milelin.agao.fragments.ImageEditToolFrag;
import com.milelin.agao.fragments.ImgEditFrag;
import com.milelin.agao.fragments.TitleFrag;
import com.milelin.agao.imageselector.ImageSelectorActivity;
import com.milelin.base.BaseActivity;
import com.milelin.base.BitmapUtil;
import com.milelin.base.WaitingTask;
import com.milelin.base.WsUtil;
import com.milelin.base.dialog.SucaiDownloadDlg;
import com.milelin.base.views.StickerItem;
import com.milelin.base.views.StickerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * Listens to its own title buttons, to the toolbar fragment and to the loader, so the selection
 * state shared by all of these lives in the fields below.
 */
public class ImageEditActivity extends BaseActivity
        implements View.OnClickListener, ImageEditRootCatFrag.ImageRootCatItemClickListener,
        ImageEditToolFrag.ImageEditToolbarClickListener,
        SucaiCatAndResLoader.SucaiAndCatLoadListener {

    public final static String RecommSubcat = "recommSubCat";

    protected TitleFrag titleFrag;
    protected ImgEditFrag imgEditFrag;
    protected ImageEditToolFrag imgEditToolbar;
    protected SucaiCatAndResLoader sucaiLoader;

    /**
     * Position in the toolbar's sub-category strip. 0 is the recommended entry and i of 1 or more
     * maps to subcats.get(i - 1); -1 means nothing is chosen yet and lets onSucaiSubCatLoaded pick
     * a default. With three subcats, index 2 means subcats.get(1).
     */
    int currentSubIndex = -1;
    /**
     * Material type whose list is open, such as "bg" or "border". closeImgList resets it to "" and
     * goHeadManagerActivity to null, and the TextUtils checks treat both as no type.
     */
    public String currentSucaiType = "";
    public String currentSubType;
    /**
     * True while the toolbar shows the root type list and false once a resource list is shown;
     * onBackPressed reads it to close the list before leaving.
     */
    boolean showingRootCatToolbar = true;
    String sliderSubcatIdx;

    /**
     * Cleared by saveMemory and set again when reloadItems' task completes; onActivityResult reads
     * it to decide whether a returned material is applied now or kept in activityResultSucai.
     */
    boolean reloadItemsdone = true;
    Sucai activityResultSucai;
    /**
     * Makes doExtraAction run at most once per activity instance, on the first window focus.
     */
    boolean needdoExtraAction = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imageedit_layout);

        // Must come after setContentView because it looks up the title fragment declared in the
        // inflated layout.
        onPrepareNewIntent();
        MobclickAgent.onEvent(this,"newevent_DIY");
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A later launch with a bitmap path goes straight onto the canvas: a "bg" material
        // replaces the background and any other type becomes a sticker.
        Sucai sc = getBitmapPathSucaiFromIntent(intent);
        if(sc != null) {
            if("bg".equals(sc.sucaitype)) {
                changeBgSucai(sc);
            } else {
                imgEditFrag.addStickerSucai(sc);
            }
        }
    }
    void onPrepareNewIntent() {
        // The activity is both the context and the listener, so every loader result comes back
        // through the callbacks at the end of this class.
        sucaiLoader = new SucaiCatAndResLoader(this,this);
        titleFrag = (TitleFrag) getFragmentManager().findFragmentById(R.id.title_frag);
        titleFrag.titleTextView.setText("DIY");
        // Reuses a fragment already registered under this tag, so an existing instance keeps its
        // editing state, and creates a new one only when none is found.
        imgEditFrag = (ImgEditFrag) getFragmentManager().findFragmentByTag("imgEditFrag");
        if(imgEditFrag == null) {
            imgEditFrag = new ImgEditFrag();
        }
        // Sets the fragment's initial material fields from the launch intent before setContentFrag
        // attaches it.
        getDataFromIntent();
        setContentFrag(imgEditFrag, R.id.imgedit_frag_layout, "imgEditFrag");

        showEditToolbar();

        titleFrag.setRightImage0(R.drawable.title_camera_normal);
        titleFrag.setRightImage(R.drawable.head_icon);
        titleFrag.setRightImage2(R.drawable.next_step);
        // All three right-side title images share onClick, which tells them apart by view id.
        titleFrag.titleRightImageView.setOnClickListener(this);
        titleFrag.titleRightImageView2.setOnClickListener(this);
        titleFrag.titleRightImageView0.setOnClickListener(this);

        // A missing asset extraction only triggers a toast; editing still continues.
        boolean isextraced = AgaoHelper.isAssetsResourceExtracted(this);
        if(!isextraced) {
            WsUtil.toastUser(this,"本地素材尚未释放完毕，可以先去素材库下载素材~");
        }
    }
    void doExtraAction() {
        // The slider parameters are a comma-separated list. The first element is a root category
        // name or a type, the second a sub-category index, and the third is used only by the
        // material library action. If the first element equals ShowRootCatNames[1] and the second
        // is "2", the code calls sucaiRootCatClickAndSelect(1, 2).
        Intent intent = getIntent();
        String actname = intent.getStringExtra("IntentParam_SliderAction");
        if(!TextUtils.isEmpty(actname)) {
            String[] array = intent.getStringExtra("IntentParam_SliderParams").split(",");
            // A missing or non-numeric second element gives -1, so the loader callback later
            // chooses the default sub-category.
            try { currentSubIndex = Integer.parseInt(array[1]);} catch(Exception e) { currentSubIndex = -1; }
            if(TextUtils.equals(actname, "DIYTuijian")) {
                String[] names = ImageEditToolFrag.ShowRootCatNames;
                // Linear search of the toolbar's root names. A match selects that root category;
                // with no match nothing happens.
                for(int i=0; i<names.length; i++) {
                    if(TextUtils.equals(names[i], array[0])) {
                        sucaiRootCatClickAndSelect(i, currentSubIndex);
                        return;
                    }
                }
            }
            else if(TextUtils.equals(actname, "Sucaiku")) {
                // Opens the material list with all three parameters. The chosen item comes back in
                // onActivityResult under IntentRequest_Sucai.
                Intent scintent = AgaoConfig.sucaiListIntent(this,array[0],array[1],array[2]);
                startActivityForResult(scintent, IntentRequest_Sucai);
            }
        }
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Acting on focus rather than in onCreate means the fragments and views exist when the
        // action runs. The flag is cleared before the call, so repeated focus changes do not run
        // it again.
        if(hasFocus) {
            WsUtil.err("imgEdit onWindowFocusChanged");
            if(needdoExtraAction) {
                needdoExtraAction = false;
                doExtraAction();
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
                // Restores the bitmaps that saveMemory freed in onPause. The current sub-category
                // is then selected again, except in background mode, which has no toolbar list.
                reloadItems();
                if(!TextUtils.equals(currentSucaiType, "bg")) {
                    selectSubcatIdx(currentSubIndex);
                }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Bitmaps are freed whenever the screen leaves the foreground, including when it launches
        // its own child activities; onResume reloads them.
        saveMemory();
        MobclickAgent.onPause(this);
    }
    /**
     * Returns null when the path extra is missing or empty. Otherwise the type is "bg" when
     * IntentParam_BitmapAsBg is true and "touxiang" when it is not, and the same path serves as
     * both thumbnail and local path.
     */
    Sucai getBitmapPathSucaiFromIntent(Intent intent) {
        String file = intent.getStringExtra("IntentParam_BitmapPath");
        boolean bitmapasbg = intent.getBooleanExtra("IntentParam_BitmapAsBg", false);
        Sucai sc = null;
        if(!TextUtils.isEmpty(file)) {
            sc = new Sucai("");
            if (bitmapasbg) {
                sc.sucaitype = "bg";
            } else {
                sc.sucaitype = "touxiang";
            }
            sc.thumblocalpath = file;
            sc.localpath = file;
        }
        return sc;
    }
    void getDataFromIntent() {
        Intent intent = getIntent();
        boolean bitmapasbg = intent.getBooleanExtra("IntentParam_BitmapAsBg", false);
        Sucai sc = getBitmapPathSucaiFromIntent(intent);
        if(sc != null) {
            // The same flag decides whether the material becomes the initial background or the
            // initial item on the fragment.
            if (bitmapasbg) {
                imgEditFrag.initBgSucai = sc;
            } else {
                imgEditFrag.initSucai = sc;
            }
        }
    }
    void showEditToolbar() {
        // The fragment is looked up and given its listener only on first use; later calls just
        // attach it again and reset the root-toolbar flag.
        if(imgEditToolbar == null) {
            imgEditToolbar = (ImageEditToolFrag) getFragmentManager().findFragmentByTag("imgEditToolbar");
            if (imgEditToolbar == null) {
                imgEditToolbar = new ImageEditToolFrag();
            }
            imgEditToolbar.setImageEditToolbarClickListener(this);
        }
        setContentFrag(imgEditToolbar, R.id.imageedittoolbar_layout, "imgEditToolbar");
        showingRootCatToolbar = true;
    }
    void goHeadManagerActivity() {
        // Clearing the type and subtype makes onActivityResultHandleSucai skip its list refresh
        // when the head manager returns.
        currentSucaiType = null;
        currentSubType = null;
        Intent intent = new Intent();
        intent.setClass(this, HeadManagerActivity.class);

        // Passes the local path of every added head as a JSON array string, for example
        // ["a.png","b.png"] for two heads. The result comes back under IntentRequest_Sucai and is
        // handled like a material list result.
        List<Sucai> allheads = imgEditFrag.getAllAddedHeadSucai();
        JSONArray jsonary = new JSONArray();
        for(int i=0; i<allheads.size(); i++) {
            jsonary.put(allheads.get(i).localpath);
        }
        intent.putExtra("IntentParam_SelectedHeads", jsonary.toString());

        startActivityForResult(intent, IntentRequest_Sucai);
    }
    @SuppressLint("SimpleDateFormat")
    @Override
    public void onClick(View v) {
        // Any title button click first dismisses the canvas tip overlay.
        imgEditFrag.dismissTipLayout();
        final int id = v.getId();
        switch (id){
            case R.id.title_right_iv0:{
                selectpicture();
            }
            break;
            case R.id.title_right_iv: {
                goHeadManagerActivity();
            }
            break;

            case R.id.title_right_iv2: { // exportfile
                imgEditFrag.textBubbleView.unSelect();
                // Export runs only when the fragment reports at least one edit; otherwise the user
                // just gets a toast.
                if(imgEditFrag.hasDoOperation()) {
                    exportImageAndGotoNext();
                } else {
                    WsUtil.toastUser(this,"未进行任何操作");
                }
            }
            break;
        }
    }
    void exportImageAndGotoNext() {
        // The background task frees the display bitmaps with saveMemory, renders the export
        // bitmap, saves it to the editing file and recycles it. It returns the path only when the
        // save succeeded and returns null on OutOfMemoryError or a failed save. onResume reloads
        // the display bitmaps when the user comes back.
        new WaitingTask<String>(this){
            @Override
            protected String doInBackground(Integer... params) {
                String bitmap_path = null;
                saveMemory();
                try {
                    Bitmap bitmap = imgEditFrag.newExportEditingBitmap();
                    if(bitmap != null) {
                        File bitmapfile = AgaoConfig.getEdtingFile(ImageEditActivity.this);
                        boolean isok = BitmapUtil.saveBitmap(bitmap, bitmapfile.getAbsolutePath());
                        // Recycled right after saving, because only the file path is handed to the
                        // next screen.
                        bitmap.recycle();
                        if(isok) {
                            bitmap_path = bitmapfile.getAbsolutePath();
                        }
                    }
                } catch (OutOfMemoryError e) {
                    WsUtil.onOutOfMemory();
                }
                return bitmap_path;
            }

            @Override
            protected void onPostExecute(String bitmap_path) {
                // On success FilterActivity receives the file path and the canvas ratio type. A
                // pending exportErr is shown once and then cleared; a null path means the render
                // or the save failed.
                if (bitmap_path != null) {
                    Intent intent = new Intent();
                    intent.setClass(ImageEditActivity.this, FilterActivity.class);
                    intent.putExtra("IntentParam_BitmapPath", bitmap_path);
                    intent.putExtra("IntentParam_RatioType", imgEditFrag.getRatioType());
                    startActivity(intent);
                    if(imgEditFrag.exportErr != null) {
                        WsUtil.toastUser(ImageEditActivity.this, imgEditFrag.exportErr);
                        imgEditFrag.exportErr = null;
                    }
                }
                else {
                    WsUtil.toastUser(ImageEditActivity.this,"内部错误,磁盘或内存空间不足，请重试");
                }
                super.onPostExecute(bitmap_path);
            }
        }.execute(0);
    }
    @Deprecated
    @Override
    public void onclickImageRootCatItem(int idx) {
        showEditToolbar();
    }

    void changeBgSucai(Sucai bgsc) {
        imgEditFrag.dismissTipLayout();
        // parseFromFileName fills ratiostr, which is used to change the canvas layout ratio only
        // when no border is set, so an existing border keeps its ratio.
        bgsc.parseFromFileName();
        if(!imgEditFrag.borderView.isBorderSeted()) {
            imgEditFrag.changeLayoutRatio(bgsc.ratiostr);
        }
        imgEditFrag.setBgSucai(bgsc);
    }
    void changeBorderSucai(Sucai sc) {
        // A null material removes the current border.
        if (sc != null) {
            sc.parseFromFileName();
            imgEditFrag.changeBorderSucai(sc);
        } else {
            imgEditFrag.changeBorderSucai(null);
        }
    }
    void addStickerSucai(Sucai sc) {
        imgEditFrag.dismissTipLayout();
        imgEditFrag.addStickerSucai(sc);
    }
    @Override
    public void onImageItemClick(final Sucai sc) {
        // Special items are handled first and always return. Text bubble items add text, a
        // rectangle or an oval by name, and the download item opens the material list. The
        // remove-border item clears the border, and the network-disconnect item fetches the
        // sub-categories again. The checks are separate ifs, so one item could match more than
        // one.
        if(sc.isSpecialType()) {
            if(sc.isTextBubbleItem()) {
                if(sc.name.equals("text")) {
                    imgEditFrag.textBubbleView.addText();
                }
                if(sc.name.equals("rect")) {
                    imgEditFrag.textBubbleView.addRect();
                }
                if(sc.name.equals("oval")) {
                    imgEditFrag.textBubbleView.addOval();
                }
            }
            if(sc.isDownloadItem()) {
                gotoSucaiListActivity(sc.sucaitype,sc.subtype);
            }
            if(sc.isRemoveBorderItem()) {
                changeBorderSucai(null);
            }
            if(sc.isNetDisconnectItem()) {
                sucaiLoader.fetchSubcats(sc.sucaitype, false);
            }
            return;
        }
        // Items that still need a download do nothing offline. An item without a thumbnail path
        // reloads the recommended list keyed by the first sub-category id. Otherwise a confirm
        // dialog starts the download, and downloadSucaiSuccess refreshes the list afterwards.
        if(sc.needDownload()) {
            if(WsUtil.isNetConnected(this)) {
                if(TextUtils.isEmpty(sc.thumblocalpath)) {
                    String subtype = null;
                    SucaiCatList list = imgEditToolbar.getSubCatlist();
                    if(list != null && list.subcats != null && list.subcats.size()>0) {
                        SucaiCat cat = list.subcats.get(0);
                        subtype = ""+cat.id;
                    }
                    if(!TextUtils.isEmpty(currentSucaiType)) {
                        sucaiLoader.loadAndShowRecommSucaiList(currentSucaiType, subtype);
                    }
                }
                else {
                    SucaiDownloadDlg confirmDlg = new SucaiDownloadDlg(this, sc, new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            ImageEditActivity.this.sucaiLoader.downloadSucai(sc);
                        }
                    });
                    confirmDlg.show(getFragmentManager(), "");
                }
            }
            else {
                WsUtil.toastUser(this,"请连接网络");
            }
            return;
        }
        // A local item becomes a border in border mode and a sticker in any type except "bg";
        // background items are not placed from this path.
        if(TextUtils.equals(currentSucaiType, "border")) {
            changeBorderSucai(sc);
        }
        else if(!TextUtils.equals(currentSucaiType,"bg")) {
            addStickerSucai(sc);
        }
    }

    public void gotoSucaiListActivity(String sucaitype, String subtype) {
        // No third parameter, unlike the slider action, which also passes one.
        Intent intent = AgaoConfig.sucaiListIntent(this,sucaitype,subtype,null);
        startActivityForResult(intent, IntentRequest_Sucai);
    }
    void closeImgList() {
        // Returns the toolbar to the root type list. Type and subtype become "", the cha and gou
        // buttons and the resource list are hidden, and text item selection is cleared with -1.
        currentSucaiType = "";
        currentSubType = "";
        imgEditToolbar.chaImageView.setVisibility(View.GONE);
        imgEditToolbar.gouImageView.setVisibility(View.GONE);
        imgEditToolbar.setTextItemSelect(-1);
        imgEditToolbar.resListView.setVisibility(View.GONE);
        imgEditToolbar.showSucaiTypeList();
        showingRootCatToolbar = true;
    }
    void showImgList() {
        imgEditToolbar.resListView.setVisibility(View.VISIBLE);
    }
    void showToolbarDownArrowImg() {
        imgEditToolbar.chaImageView.setVisibility(View.VISIBLE);
        imgEditToolbar.gouImageView.setVisibility(View.GONE);
        imgEditToolbar.chaImageView.setImageResource(R.drawable.arrow_down);
    }
    /**
     * Root index 0 opens the background material list and returns false. Indices 1 to 3 fetch the
     * sub-categories for "person", "word" or "sticker" on a dark list background, and the results
     * arrive later through onSucaiSubCatLoaded and onChangeSucaiTypeAndSubType. Any other index
     * does nothing and returns true. The sub index is stored first so that the loader callbacks
     * honour it.
     */
    boolean sucaiRootCatClickAndSelect(final int rootcatidx, int subcatidx) {
        imgEditFrag.dismissTipLayout();
        currentSubIndex = subcatidx;
        imgEditFrag.getStickerView().setEnableTouch(true);
        boolean isok = true;
        switch(rootcatidx) {
            case 0:{
            isok = false;
                closeImgList();
                gotoSucaiListActivity("bg", "");
                // Setting the type after starting the list is enough, because the result is only
                // handled later in onActivityResult.
                currentSucaiType = "bg";
            }
            break;
            case 1: {
                imgEditToolbar.setResBgColorResId(R.color.dark_gray_color);
                sucaiLoader.fetchSubcats("person", false);
            }
            break;
            case 2: {
                imgEditToolbar.setResBgColorResId(R.color.dark_gray_color);
                sucaiLoader.fetchSubcats("word", false);
            }
            break;
            case 3: {
                imgEditToolbar.setResBgColorResId(R.color.dark_gray_color);
                sucaiLoader.fetchSubcats("sticker", false);
            }
            break;
        }
        return isok;
    }

    public void selectSubcatIdx(int subcatidx) {
        // Acts only once the toolbar adapter holds a loaded list. An index of 0 or below uses
        // SucaiCat.recommSucaiCat(), and an index i above 0 maps to subcats.get(i - 1); for
        // example, 2 gives the second subcat.
        if(imgEditToolbar != null && imgEditToolbar.subAdapter != null && imgEditToolbar.subAdapter.subCatlist != null && imgEditToolbar.subAdapter.subCatlist.subcats != null) {
            SucaiCat scat = SucaiCat.recommSucaiCat();
            if(subcatidx>0) {
                scat = imgEditToolbar.subAdapter.subCatlist.subcats.get(subcatidx - 1);
            }
            onSubCatItemClick(subcatidx, scat);
        }
    }

    //////////// ImageEditToolbarClickListener /////////
    @Override
    public boolean onSubCatItemClick(int idx, SucaiCat subcatObj) {
        // Index 0 loads the recommended list keyed by the first sub-category's id, and any other
        // index loads the local list for subcatObj's id. Neither loads without a current type, and
        // the method always returns true.
        currentSubIndex = idx;
        boolean isok = true;
        if(idx == 0) {
            SucaiCatList list = imgEditToolbar.getSubCatlist();
            if(list != null && list.subcats != null && !list.subcats.isEmpty()) {
                SucaiCat cat = list.subcats.get(0);
                if (!TextUtils.isEmpty(currentSucaiType)) {
                    sucaiLoader.loadAndShowRecommSucaiList(currentSucaiType, "" + cat.id);
                }
            }
        }
        else {
            if(!TextUtils.isEmpty(currentSucaiType))
                sucaiLoader.loadAndShowLocalSucaiList(currentSucaiType, "" + subcatObj.id, false);
        }
        return isok;
    }
    @Override
    public boolean onSucaiTypeItemClick(int idx) {
        // A type click starts with no sub index (-1), so a default is chosen once the
        // sub-categories load.
        return sucaiRootCatClickAndSelect(idx,-1);
    }
    @Override
    public void onImageChaClick() {
        // The cha button also re-enables sticker touch; the gou button only closes the list.
        imgEditFrag.getStickerView().setEnableTouch(true);
        closeImgList();
    }
    @Override
    public void onImageGouClick() {
        closeImgList();
    }


    public void saveMemory() {
        // Marks a reload as pending so that activity results are kept until reloadItems finishes.
        // Only stickers that have a material mapping are recycled, because reloadItems can restore
        // a bitmap only from that material's localpath.
        reloadItemsdone = false;
        imgEditFrag.zoomBgView.recycleMainImage();
        LinkedHashMap<Integer, StickerItem> stickBank = imgEditFrag.stickerView.getStickerItemBank();
        if(stickBank != null && imgEditFrag.stickerSucaiMap != null) {
            for (int id : stickBank.keySet()) {
                StickerItem item = stickBank.get(id);
                Sucai sc = imgEditFrag.stickerSucaiMap.get(item);
                if (sc != null) {
                    item.recycle();
                } else {
                    WsUtil.err("warning: saveMemory sticker sucai is null");
                }
            }
            // Runs only when both the sticker bank and the material map exist.
            WsUtil.onOutOfMemory();
        }
    }
    public void reloadItems() {
        // On the UI thread, first resets a background whose bitmap is gone; the task below checks
        // again and loads it from file if it is still missing.
        if(imgEditFrag.bgSucai != null && imgEditFrag.zoomBgView.getZoomBitmap() == null) {
            imgEditFrag.setBgSucai(imgEditFrag.bgSucai);
        }
        new WaitingTask<String>(this){
            @Override
            protected String doInBackground(Integer... params) {
                // The error message builds up: a background failure writes the background label, a
                // sticker failure adds the stickers label or starts with it, and the result is
                // wrapped in an out-of-memory sentence. If both the background and one sticker
                // fail, the toast names both. It stays null when everything loads.
                String errmsg = null;
                if(imgEditFrag.bgSucai != null && imgEditFrag.zoomBgView.getZoomBitmap() == null) {
                    Bitmap reloadbgbitmap = WsUtil.loadFromFile(ImageEditActivity.this,imgEditFrag.bgSucai.localpath);
                    if(reloadbgbitmap == null) {
                        errmsg = "背景";
                    }
                    imgEditFrag.zoomBgView.setMainBitmap(reloadbgbitmap);
                }
                LinkedHashMap<Integer, StickerItem> stickBank = imgEditFrag.stickerView.getStickerItemBank();
                if(stickBank != null && imgEditFrag.stickerSucaiMap != null) {
                    for (int id : stickBank.keySet()) {
                        StickerItem item = stickBank.get(id);
                        Sucai sc = imgEditFrag.stickerSucaiMap.get(item);
                        if (sc != null) {
                            // Only stickers whose bitmap was freed are read from disk again;
                            // stickers that still hold a bitmap are left alone.
                            if (item.getShowBitmap() == null) {
                                Bitmap reloadbitmap = WsUtil.loadFromFile(ImageEditActivity.this, sc.localpath);
                                if (reloadbitmap == null) {
                                    if(errmsg != null) {
                                        errmsg += "和一些贴纸";
                                    }
                                    else {
                                        errmsg = "一些贴纸";
                                    }
                                }
                                else {
                                    item.setShowBitmap(reloadbitmap);
                                }
                            }
                        } else {
                            WsUtil.err("warning: reloadItems sticker sucai is null");
                        }
                    }
                }
                if(errmsg != null) {
                    errmsg = "内存不足，"+errmsg+"加载失败";
                }
                return errmsg;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if(result != null) {
                    WsUtil.toastUser(ImageEditActivity.this, result);
                }
                // The flag is set before handling the waiting material, so results that arrive
                // later are applied directly in onActivityResult. postInvalidate redraws the
                // stickers with their restored bitmaps.
                ImageEditActivity.this.reloadItemsdone = true;
                imgEditFrag.stickerView.postInvalidate();
                if(ImageEditActivity.this.activityResultSucai != null) {
                    ImageEditActivity.this.onActivityResultHandleSucai(ImageEditActivity.this.activityResultSucai);
                    ImageEditActivity.this.activityResultSucai = null;
                }
            }
        }.execute(0);
    }
    void onReloadItemsDone() {
        // Performs the same completion steps as the end of reloadItems' onPostExecute, without the
        // toast or the redraw.
        reloadItemsdone = true;
        if(activityResultSucai != null) {
            onActivityResultHandleSucai(activityResultSucai);
            activityResultSucai = null;
        }
    }
    boolean onActivityResultHandleSucai(Sucai sc) {
        boolean isselected = false;
        // refresh the visible resource list of the current sticker category
        if(!TextUtils.equals(currentSucaiType, "bg") && !TextUtils.isEmpty(currentSubType) && imgEditToolbar.resListView.getVisibility() == View.VISIBLE) {
            if(currentSubIndex == 0) {
                String subtype = null;
                SucaiCatList list = imgEditToolbar.getSubCatlist();
                if(list != null && list.subcats != null && list.subcats.size()>0) {
                    SucaiCat cat = list.subcats.get(0);
                    subtype = ""+cat.id;
                }
                if(TextUtils.isEmpty(currentSucaiType)) return isselected;
                sucaiLoader.loadAndShowRecommSucaiList(currentSucaiType, subtype);
            }
            else {
                if(TextUtils.isEmpty(currentSucaiType)) return isselected;
                sucaiLoader.loadAndShowLocalSucaiList(currentSucaiType, currentSubType, false);
            }
        }
        // Applies the material by type: background, border or sticker. The method returns true for
        // any non-null material, even one that matches none of the three branches.
        if(sc != null) {
            if ("bg".equals(sc.sucaitype)) {
                changeBgSucai(sc);
            } else if ("border".equals(sc.sucaitype)) {
                changeBorderSucai(sc);
            } else if (sc.isStickerItem()) {
                addStickerSucai(sc);
            }
            isselected = true;
        }

        return isselected;
    }


    /**
     * Set by opencamera to the photo path built there.
     */
    String filePath = "";
    @SuppressLint("SimpleDateFormat")
    public void opencamera() {
        new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        Intent intentDefault = new Intent(this, CameraActivity.class);

        // The file name is the current time in the pattern yyyy-MM-dd kk.mm.ss, where kk is the
        // hour of day from 1 to 24, followed by .jpg, in the app output directory. The Uri goes to
        // CameraActivity as EXTRA_OUTPUT.
        File f = AgaoConfig.outFileDir(this);
        //将文件名设置为当前时间
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd kk.mm.ss");
        String time = fmt.format(new Date(System.currentTimeMillis()));
        File photoFile = new File(f, time+ ".jpg");
        filePath = photoFile.getPath();
        Uri u = Uri.fromFile(photoFile);
        intentDefault.putExtra(MediaStore.EXTRA_OUTPUT, u);// 改变拍摄图片的输出位置

        startActivityForResult(intentDefault, Request_Camera);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Android delivers results before onResume, so after onPause has run saveMemory the flag
        // is false and the material waits until reloadItems completes. If no pause happened, the
        // material is applied at once.
        if (requestCode == IntentRequest_Sucai && resultCode == RESULT_OK) {
            activityResultSucai = Sucai.fromIntent(data);
            if(reloadItemsdone) {
                onActivityResultHandleSucai(activityResultSucai);
                activityResultSucai = null;
            }
        }

        // The image flow is checked separately from the material flow. A picked image or a camera
        // photo goes to the crop screen, and the cropped path becomes a new "bg" material on the
        // canvas.
        if(resultCode == RESULT_OK){
            if(requestCode == Request_SelectImage){
                if(data != null){
                    ArrayList<String> resultlist = data.getStringArrayListExtra("select_result");
                    // Only the first path is used; the picker was opened with a limit of one.
                    String path = resultlist.get(0);
                    if(path!=null){
                        cropPhoto(path);
                    }
                }
            }else if(requestCode == Request_Camera){
                String photo_path = data.getStringExtra("pic_result");
                cropPhoto(photo_path);

            }else if(requestCode == Request_Crop){
                String photo_path = data.getStringExtra("pic_result");
                Sucai bgitem = new Sucai("");
                bgitem.localpath = photo_path;
                bgitem.sucaitype = "bg";
                bgitem.parseFromFileName();

                changeBgSucai(bgitem);
            }
        }
    }

    public void cropPhoto(String photo_path){
        // The cropped result returns under Request_Crop with its path in the "pic_result" extra.
        Intent intent = new Intent(this,CropActivity.class);
        intent.putExtra("photo_path",photo_path);
        startActivityForResult(intent, Request_Crop);
    }

    @Override
    public void onBackPressed() {
        // Back acts in this order: a visible tip is dismissed; an open resource list returns to
        // the root types; unsaved edits ask for confirmation before finishing; otherwise the
        // default back behaviour runs.
        if(imgEditFrag.tipLayout != null && imgEditFrag.tipLayout.getVisibility() == View.VISIBLE) {
            imgEditFrag.dismissTipLayout();
        }
        else if(!showingRootCatToolbar) {
            closeImgList();
            return;
        }
        else if(imgEditFrag.hasDoOperation()){
            ConfirmDialog dlg = new ConfirmDialog(this, "正在编辑图像，是否放弃当前操作并退出？", "退出", new View.OnClickListener() {
                @Override
                public void onClick(View v) { ImageEditActivity.this.finish(); }
            });
            dlg.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onSucaiSubCatLoaded(String sucaitype, SucaiCatList list) {
        // When no index was chosen, the first real sub-category (1) is picked if the list has more
        // than one entry, and otherwise the recommended entry (0). Four subcats give 1, one subcat
        // gives 0. Background lists are never shown in the toolbar.
        if(currentSubIndex < 0) {
            if(list != null && list.subcats.size()>1) {
                currentSubIndex = 1; // first imgitem
            }
            else {
                currentSubIndex = 0;
            }
        }
        if(!TextUtils.equals(sucaitype,"bg")) {
            imgEditToolbar.showSubCatlist(list, currentSubIndex);
        }
    }
    @Override
    public void onChangeSucaiTypeAndSubType(String stype, String subtype) {
        currentSucaiType = stype;
        currentSubType = subtype;
        // With a subtype, its 1-based position becomes the index, because position 0 is the
        // recommended entry; a match at subcats.get(2) gives 3. If nothing matches, the index is
        // left unchanged.
        if(subtype != null) {
            SucaiCatList list = imgEditToolbar.subAdapter.subCatlist;
            if(list != null && list.subcats != null) {
                int count = 1;
                for (SucaiCat cat : list.subcats) {
                    if (subtype.equals(cat.id)) {
                        currentSubIndex = count;
                        break;
                    }
                    ++count;
                }
            }
        }
        else {
            // Without a subtype and with no index chosen, the first sub-category becomes the
            // selection (index 1) and its list is requested through selectSubcatIdx.
            if(currentSubIndex < 0) {
                SucaiCatList list = imgEditToolbar.subAdapter.subCatlist;
                if (list != null && list.subcats != null && list.subcats.size() > 0) {
                    SucaiCat cat = list.subcats.get(0);
                    currentSubType = cat.id;
                    currentSubIndex = 1; //// list item first
                }
            }
            selectSubcatIdx(currentSubIndex);
        }
        if(!TextUtils.equals(stype,"bg")) {
            imgEditToolbar.chaImageView.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void onLoadSucaiResListSuccess(List<Sucai> datas) {
        // The list is applied only while the root type container is hidden. It is then shown with
        // the down-arrow close button, and the toolbar is marked as no longer at the root.
        if(imgEditToolbar.linearContainer.getVisibility() != View.VISIBLE) {
            imgEditToolbar.setResList(datas);
            imgEditToolbar.chaImageView.showNormalResId(R.drawable.arrow_down);
            showImgList();
            showToolbarDownArrowImg();

            showingRootCatToolbar = false;
        }
    }
    @Override
    public void downloadSucaiSuccess(Sucai sc) {
        List<Sucai> list = imgEditToolbar.getResList();
        // Every item in the shown list resolves its local file from its URL again, so the item
        // just downloaded now appears as local when the list is set back.
        for(int i=0; i<list.size(); i++) {
            Sucai onesc = list.get(i);
            onesc.setLocalFileWithUrl(this);
        }
        imgEditToolbar.setResList(list);
    }
    @Override
    public void downloadSucaiFailed(Sucai sc) {
    }

    /**
     * 选择图片
     */
    public void selectpicture() {
        Intent intent = new Intent(ImageEditActivity.this,ImageSelectorActivity.class);
        // Limits the picker to one image; onActivityResult reads element 0 of "select_result".
        intent.putExtra("max_select_count",1);
        startActivityForResult(intent, Request_SelectImage);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the background image and all sticker bitmaps. The null checks cover a fragment
        // or views that were never created.
        if(imgEditFrag != null) {
            if(imgEditFrag.zoomBgView != null) {
                imgEditFrag.zoomBgView.recycleMainImage();
            }
            StickerView stickerView = imgEditFrag.stickerView;
            if(stickerView != null) {
                stickerView.recycleAllStickerItems();
            }
        }
    }
}
