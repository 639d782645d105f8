/*
 * Lets the user pick an image item of the type named in the launching intent and hands it back to
 * the caller through setResult. The item comes from a server-backed catalogue, or from a photo
 * that is taken or chosen and then cropped. Loading runs as a chain: setCategoryMenu fills the top
 * category bar from a cache or /api/subcat, then setLabel loads that category's labels. Next,
 * setLabelListDone puts a local label with an empty id first, and setSucai fills sucaisMap with
 * local files plus page 0 of each other label from /api/catsucai. WaterFlowAdapter flattens
 * labelList and sucaisMap into one three-column staggered grid, and its SectionIndexer methods
 * keep LabelAdapter's side list in step with the grid's scroll position. The fields labelList,
 * sucaisMap, subtype, state and doingsetsucaiscount are shared by the loaders, both adapters and
 * the click handlers.
 */
package com.milelin.agao;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.milelin.agao.beans.Sucai;
import com.milelin.agao.beans.SucaiCat;
import com.milelin.agao.beans.SucaiCatList;
import com.milelin.agao.beans.SucaiList;
import com.milelin.agao.camera.CameraActivity;
import com.milelin.agao.crop.CropActivity;
import com.milelin.agao.fragments.TitleFrag;
import com.milelin.agao.imageselector.ImageSelectorActivity;
import com.milelin.base.AbsAdapter;
import com.milelin.base.BaseActivity;
import com.milelin.base.WaitingTask;
import com.milelin.base.WsUtil;
import com.milelin.base.dialog.MiddleConfirmDialog;
import com.milelin.base.dialog.SucaiDownloadDlg;
import com.milelin.base.net.WsNetInterface;
import com.milelin.base.views.AdaptiveImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class SucaiActivity extends BaseActivity implements View.OnClickListener, SucaiCatAndResLoader.SucaiAndCatLoadListener {

    /**
     * View-type codes returned by WaterFlowAdapter.getItemViewType and switched on in
     * onCreateViewHolder and onBindViewHolder; each code picks its own layout and holder class, so
     * the four values must stay distinct.
     */
    public static final int ITEM_VIEW_TYPE_CAT = 0;
    public static final int ITEM_VIEW_TYPE_SUCAI = 1;
    public static final int ITEM_VIEW_TYPE_LOADMORE = 2;
    public static final int ITEM_VIEW_TYPE_FOOTER = 3;

    /**
     * Grid modes held in state: Edit shows the delete buttons on the first section's items, and
     * Normal hides them; editClickListener toggles between them.
     */
    static final int GridState_Normal = 0;
    static final int GridState_Edit = 1;

    /**
     * Items per label id, merged page by page; the key "" holds the local items shown under the
     * first label, whose id is also "".
     */
    Map<String, SucaiList> sucaisMap = new HashMap<>();
    int state = GridState_Normal;
    TitleFrag titleFrag;

    View btn_camera;
    View btn_image;

    /**
     * Set to the target jpg path when the camera is opened; the camera result is still read from
     * the returned intent's "pic_result" extra.
     */
    String filePath = "";
    String title;
    SucaiCatList subcatList;
    LinearLayout categoryLayout;

    View network_failed;
    View reload;
    View network_setting;


    String sucaitype; //bg word border
    String subtype;
    String initsubsubtype;
    /**
     * Labels of the current category, with the local label inserted at index 0; null while
     * loading, and both adapters then report zero rows.
     */
    SucaiCatList labelList;


    ListView labelsView;
    LabelAdapter labelAdapter;

    RecyclerView waterflow;
    WaterFlowAdapter waterFlowAdapter;

    StaggeredGridLayoutManager sglm;

    /**
     * Highlights label idx and scrolls the grid to that label's header row. Example: with 2 items
     * in label 0 and 3 items plus a load-more row in label 1, idx 2 maps to position 2+1+4+1 = 8.
     */
    void selectSubsubCat(int idx) {
        labelAdapter.setSelectedIndex(idx);
        int position = waterFlowAdapter.getPositionForSection(idx);
        StaggeredGridLayoutManager sglm = (StaggeredGridLayoutManager) waterflow.getLayoutManager();
        sglm.scrollToPosition(position);
    }

    /**
     * Wires the title, buttons, reload panel, label list and grid, then starts the loading chain
     * with setCategoryMenu; the intent must be read first because sucaitype is used below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sucai);
        parseIntentData();
        titleFrag = (TitleFrag) getFragmentManager().findFragmentById(
                R.id.title_frag);
        titleFrag.titleTextView.setText(title);

        getDataFromIntent();

        btn_camera = findViewById(R.id.btn_camera);
        btn_image = findViewById(R.id.btn_image);
        btn_camera.setOnClickListener(this);
        btn_image.setOnClickListener(this);

        // Only the "bg" type gets the title's right-side text button, which opens the image picker
        // through onClick.
        if (sucaitype.equals("bg")) {
            titleFrag.setRightText("相册");
            titleFrag.titleRightTextView.setOnClickListener(this);
        }

        network_failed = findViewById(R.id.network_failed);
        reload = findViewById(R.id.reload);
        network_setting = findViewById(R.id.network_setting);
        network_failed.setVisibility(View.GONE);
        reload.setOnClickListener(this);
        network_setting.setOnClickListener(this);

        labelsView = (ListView) findViewById(R.id.labels);

        labelAdapter = new LabelAdapter(this);
        labelsView.setAdapter(labelAdapter);
        labelsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                selectSubsubCat(position);
            }
        });

        waterflow = (RecyclerView) findViewById(R.id.waterflow);
        // Three columns, vertical; headers, load-more rows and the footer are stretched across all
        // three in onBindViewHolder.
        sglm = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        waterflow.setLayoutManager(sglm);
        waterflow.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Pads every grid cell by 5 px on each side, giving 10 px between neighbouring
                // cells.
                outRect.set(5, 5, 5, 5);
            }
        });
        waterFlowAdapter = new WaterFlowAdapter();
        waterflow.setAdapter(waterFlowAdapter);

        waterflow.setOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Once scrolling settles or stops, the section of the first item in column 0 is
                // highlighted in the label list and scrolled into view, so the side list follows
                // the grid.
                if (newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                    int[] firstVisibleItemPositions = new int[layoutManager.getSpanCount()];
                    layoutManager.findFirstVisibleItemPositions(firstVisibleItemPositions);
                    int firstPosition = firstVisibleItemPositions[0];
                    int section = waterFlowAdapter.getSectionForPosition(firstPosition);
                    labelAdapter.setSelectedIndex(section);
                    labelsView.setSelection(section);
                }
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Loads the category bar; labels and items follow from its callback chain.
        setCategoryMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen's resume and pause to the analytics library; the pair below must stay
        // matched.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Reads only the title; the other intent extras are read by getDataFromIntent.
     */
    void parseIntentData() {
        if (getIntent() != null) {
            title = getIntent().getStringExtra("IntentParam_Title");
        }
    }

    /**
     * Unlike parseIntentData this does not check for a null intent, and sucaitype must be non-null
     * because later code calls equals on it.
     */
    void getDataFromIntent() {
        Intent intent = getIntent();
        sucaitype = intent.getStringExtra("IntentParam_SucaiType");
        subtype = intent.getStringExtra("IntentParam_SucaiSubType");
        initsubsubtype = intent.getStringExtra("IntentParam_SucaiSubSubType");
    }

    /**
     * Width of a menu item: text bounds of maxstr at the menu font size, plus horizontal padding
     * on both sides, plus 10, but never below the minimum width dimension.
     */
    int getMenuItemWidth(String maxstr) {
        Paint pnt = new Paint();
        Rect r = new Rect();
        int textsize = (int) getResources().getDimension(R.dimen.title_down_menu_font_size);
        pnt.setTypeface(Typeface.DEFAULT);
        pnt.setTextSize(textsize);
        pnt.getTextBounds(maxstr, 0, maxstr.length(), r);
        int pxw = getResources().getDimensionPixelSize(R.dimen.title_down_menu_item_padding_hor) * 2;
        int w = r.width() + pxw + 10;
        int minw = getResources().getDimensionPixelSize(R.dimen.title_down_menu_item_minw);
        w = Math.max(w, minw);
        return w;
    }

    /**
     * Children alternate between item and separator views, so category idx sits at child 2*idx;
     * every other child, separators included, is deselected.
     */
    void setCategoryMenuItemIdxSelect(int idx) {
        for (int i = 0; i < categoryLayout.getChildCount(); i++) {
            View v = categoryLayout.getChildAt(i);
            v.setSelected(idx * 2 == i);
        }
    }

    // 获取分类列表成功且有数据
    @SuppressLint("InflateParams")
    void setCategoryMenuWhenListDone() {
        // Builds the top category bar from subcatList once it holds categories, selects the
        // current subtype, and then loads that subtype's labels.
        if (subcatList != null && subcatList.subcats != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int[] scsz = AgaoHelper.getDeviceScreenSize(SucaiActivity.this);
            // Default tab width is a quarter of the screen minus 20 px. Example: on a 1080 px wide
            // screen that is 250 px, or 1080/3 = 360 px when there are only three categories.
            int textviewwidth = scsz[0] / 4 - 20;
            if (subcatList.subcats == null || subcatList.subcats.size() <= 0)
                return;

            // 不需要文字分类
            if (sucaitype.equals("word")) {
                subcatList.subcats.remove(0);
            }

            // A subtype of "182" is treated as not given, so the first category is selected
            // instead.
            if (!TextUtils.isEmpty(subtype) && subtype.equals("182")) {
                subtype = "";
            }

            if (TextUtils.isEmpty(subtype)) {
                subtype = subcatList.subcats.get(0).id;
            }

            // With four or fewer categories, the tabs share the full screen width equally.
            if (subcatList.subcats.size() <= 4) {
                textviewwidth = scsz[0] / subcatList.subcats.size();
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(textviewwidth, LinearLayout.LayoutParams.MATCH_PARENT);
            LinearLayout layout = (LinearLayout) findViewById(R.id.sucai_category_layout);
            categoryLayout = layout;

            LayoutInflater inflater = LayoutInflater.from(this);
            // Separators are 1 px wide and 32 px tall, centred vertically between tabs; none
            // follows the last tab.
            int splitheight = 32;
            LinearLayout.LayoutParams splitparams = new LinearLayout.LayoutParams(1, splitheight);
            splitparams.gravity = Gravity.CENTER_VERTICAL;

            for (int i = 0; i < subcatList.subcats.size(); i++) {
                SucaiCat curcat = subcatList.subcats.get(i);
                TextView tv = (TextView) inflater.inflate(R.layout.sucai_category_item, null);
                // The tag is the category's index in subcatList, and onClick reads it back to find
                // the category.
                tv.setTag(i);
                tv.setOnClickListener(this);

                if (subtype.equals(curcat.id)) {
                    tv.setSelected(true);
                }

                tv.setText(curcat.name);
                layout.addView(tv, params);

                if (i < subcatList.subcats.size() - 1) {
                    //添加分割线
                    TextView splview = (TextView) inflater.inflate(R.layout.sucai_category_item_split, null);
                    layout.addView(splview, splitparams);
                }
            }

            // Labels depend on subtype, so they load only after subtype has been resolved above.
            setLabel();
        } else {
            WsUtil.toastUser(SucaiActivity.this, "没有数据");
        }
    }

    // 请求服务器，获取分类列表
    void setCategoryMenuFromNet() {
        // Fetches the categories for sucaitype; on success caches them with saveSubcatList and
        // builds the bar, and on failure shows the reload panel.
        RequestParams rp = new RequestParams("catname", sucaitype);
        final Dialog dlg = WaitingTask.showWait(SucaiActivity.this, "正在获取素材分类..");
        WsNetInterface.get_req(SucaiActivity.this, "/api/subcat", rp, new WsNetInterface.AsyncStringHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String content) {
                dlg.dismiss();
                SucaiCatList catlist = new SucaiCatList(content);
                if (catlist.isResultSuccess()) {
                    subcatList = catlist;
                    AgaoConfig.saveSubcatList(SucaiActivity.this, sucaitype, catlist);
                    setCategoryMenuWhenListDone();
                } else {
                    WsUtil.toastUser(SucaiActivity.this, catlist.getShowTip());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String content, Throwable error) {
                dlg.dismiss();
                WsUtil.toastUser(SucaiActivity.this, "网络连接失败");
                // 显示重加载面板
                network_failed.setVisibility(View.VISIBLE);
            }

        });
    }

    // 从本地或服务器获取分类信息
    void setCategoryMenu() {
        // Tries the cache off the main thread with the flag true; only when that is empty and
        // there is no network does it retry with the flag false. If neither call returns
        // categories, it falls back to the network, or shows the reload panel when offline.
        new AsyncTask<Integer, Integer, SucaiCatList>() {

            @Override
            protected SucaiCatList doInBackground(Integer... arg0) {
                // 从配置文件读取已存储catlist
                SucaiCatList ret = AgaoConfig.getLocalSubcatList(SucaiActivity.this, sucaitype, true);
                // Both checks assume a non-null result carries a non-null subcats list.
                if ((ret == null || ret.subcats.size() <= 0) && !WsUtil.isNetConnected(SucaiActivity.this)) {
                    ret = AgaoConfig.getLocalSubcatList(SucaiActivity.this, sucaitype, false);
                }
                return ret;
            }

            @Override
            protected void onPostExecute(SucaiCatList result) {
                super.onPostExecute(result);
                if (result != null && result.subcats.size() > 0) {
                    subcatList = result;
                    setCategoryMenuWhenListDone();
                } else {
                    if (WsUtil.isNetConnected(SucaiActivity.this)) {
                        // 本地没有，从API获取素材分类列表
                        setCategoryMenuFromNet();
                    } else {
                        WsUtil.toastUser(SucaiActivity.this, "请连接网络");
                        // 显示重加载面板
                        network_failed.setVisibility(View.VISIBLE);
                    }
                }
            }
        }.execute(0);
    }


    /**
     * Reloads the local files for the current type and subtype off the main thread and stores them
     * under key "". Delete and download call this to refresh the first section.
     */
    void addLocalItems() {

        new AsyncTask<Integer, Integer, List<Sucai>>() {

            @Override
            protected List<Sucai> doInBackground(Integer... integers) {
                return Sucai.localFileSucaiList(SucaiActivity.this, sucaitype, subtype);
            }

            @Override
            protected void onPostExecute(List<Sucai> sucais) {
                if (sucais != null) {
                    // hasmore is false, so the local section never gets a load-more row.
                    SucaiList sucaiList = new SucaiList("");
                    sucaiList.sucais = new ArrayList<>(sucais);
                    sucaiList.setHasmore(false);
                    sucaisMap.put("", sucaiList);
                    waterFlowAdapter.notifyDataSetChanged();
                }
                super.onPostExecute(sucais);
            }
        }.execute(0);
    }

    /**
     * Requests one page of a label's items. The counter rises here and falls in both callbacks, so
     * judgeAndSetSucaiDone can tell when every request of a round has answered.
     */
    void setSucaiFromNet(final String catid, final int page) {
        doingsetsucaiscount++;
        final Dialog dlg = WaitingTask.showWait(SucaiActivity.this, "正在加载素材..");
        RequestParams rp = new RequestParams("catid", catid);
        rp.add("page", "" + page);
        WsNetInterface.get_req(SucaiActivity.this, "/api/catsucai", rp, new WsNetInterface.AsyncStringHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String content) {
                dlg.dismiss();
                doingsetsucaiscount--;
                SucaiList newSucaiList = new SucaiList(content);
                if (newSucaiList.isResultSuccess() && newSucaiList.sucais != null) {
                    for (Sucai sucai : newSucaiList.sucais) {
                        // 将url中的相对路径修正为完整地址
                        sucai.fixRelativeUrl();
                        // 校验url，获取本地保存路径
                        sucai.setLocalFileWithUrl(SucaiActivity.this);
                    }

                    // 合并新的list
                    SucaiList existingList = sucaisMap.get(catid);
                    // A page for a label that is already loaded is appended and takes the new
                    // hasmore flag; a first page is stored as is.
                    if (existingList != null) {
                        existingList.sucais.addAll(newSucaiList.sucais);
                        existingList.setHasmore(newSucaiList.hasmore());
                    } else {
                        sucaisMap.put(catid, newSucaiList);
                    }
                    waterFlowAdapter.notifyDataSetChanged();
                }
                // After the merge, so the label's position counts this page's items.
                judgeAndSetSucaiDone();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String content, Throwable error) {
                doingsetsucaiscount--;
                judgeAndSetSucaiDone();
                dlg.dismiss();
            }
        });
    }

    /**
     * Once no item request is pending, scrolls to the label whose id matches initsubsubtype from
     * the intent. It then clears initsubsubtype, so this happens at most once per activity.
     */
    void judgeAndSetSucaiDone() {
        // Uses <= 0 because setSucai resets the counter to 0, and responses from an earlier round
        // can then push it below zero.
        if (doingsetsucaiscount <= 0 && initsubsubtype != null) {
            if (labelList != null && labelList.subcats != null) {
                for (int i = 0; i < labelList.subcats.size(); i++) {
                    SucaiCat cat = labelList.subcats.get(i);
                    if (TextUtils.equals(initsubsubtype, cat.id)) {
                        selectSubsubCat(i);
                    }
                }
            }
            // 防止再多次设置
            initsubsubtype = null;
        }
    }

    /**
     * Number of /api/catsucai requests started by setSucaiFromNet and not yet answered.
     */
    int doingsetsucaiscount = 0;

    /**
     * Fills the grid for the current labelList: local items for label 0, then one network request
     * per other label. Must run after labelList is set and the local label inserted.
     */
    void setSucai() {
        doingsetsucaiscount  = 0;

        addLocalItems();

        final Dialog dlg = WaitingTask.showWait(SucaiActivity.this, "正在加载素材..");

        new AsyncTask<Integer, CatSucaiList, Integer>() {

            @Override
            protected Integer doInBackground(Integer... arg0) {
                int isuccess = 0;
                SucaiCatList catlist = labelList;
                // Starts at 1 to skip the local label at index 0, which addLocalItems fills.
                for (int i = 1; i < catlist.subcats.size(); i++) {
                    SucaiCat smallcat = catlist.subcats.get(i);
                    String subcatid = smallcat.id;
                    SucaiList sucaiList = null;
                    // sucaiList is null here, so the first branch never runs. Each label is
                    // therefore published with no list, and onProgressUpdate requests its page 0
                    // from the network.
                    if (sucaiList != null && sucaiList.sucais.size() > 0) {
                        publishProgress(new CatSucaiList(subcatid, sucaiList));
                    } else if (!WsUtil.isNetConnected(SucaiActivity.this)) {
                    }
                    publishProgress(new CatSucaiList(subcatid, sucaiList));
                }
                return isuccess;
            }

            @Override
            protected void onProgressUpdate(CatSucaiList... values) {
                super.onProgressUpdate(values);
                CatSucaiList catSucaiList = values[0];
                // Runs on the main thread; a non-empty list goes straight into the map, anything
                // else triggers setSucaiFromNet for page 0.
                if (catSucaiList.sucais != null && catSucaiList.sucais.sucais.size() > 0) {
                    sucaisMap.put(catSucaiList.catid, catSucaiList.sucais);
                    waterFlowAdapter.notifyDataSetChanged();
                } else {
                    setSucaiFromNet(catSucaiList.catid, 0);
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                // Progress updates reach the main thread before this call, so each request they
                // start has already raised the counter. If any are still pending, the check waits
                // for the last response; with only the local label, it runs here.
                if (dlg.isShowing()) {
                    dlg.dismiss();
                }
                judgeAndSetSucaiDone();
            }

        }.execute(0);
    }


    /**
     * Puts the local label (empty id, "my" string) first, selects it, and starts loading items.
     * Labels saved to the cache before this call were stored before the local label was inserted.
     */
    void setLabelListDone() {
        // {我的素材} 总是排在第一个
        if (labelList != null && labelList.subcats != null) {
            SucaiCat cat = new SucaiCat("");
            cat.id = "";
            cat.name = getResources().getString(R.string.my);
            labelList.subcats.add(0, cat);
            labelAdapter.setSelectedIndex(0);
            labelAdapter.notifyDataSetChanged();
            setSucai();
        } else {
            WsUtil.toastUser(SucaiActivity.this, "没有数据");
        }
    }

    /**
     * Fetches the labels of the current subtype, caches them per type and subtype, then continues
     * with setLabelListDone; on failure shows the reload panel.
     */
    void setLabelFromNet() {
        RequestParams rp = new RequestParams("catid", subtype);
        final Dialog dlg = WaitingTask.showWait(SucaiActivity.this, "正在获取分类信息..");
        WsNetInterface.get_req(SucaiActivity.this, "/api/subcat", rp, new WsNetInterface.AsyncStringHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String content) {
                dlg.dismiss();
                SucaiCatList catlist = new SucaiCatList(content);
                if (catlist.isResultSuccess()) {
                    labelList = catlist;
                    AgaoConfig.saveLabelList(SucaiActivity.this, sucaitype, subtype, catlist);
                    setLabelListDone();
                } else {
                    WsUtil.toastUser(SucaiActivity.this, catlist.getShowTip());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String content, Throwable error) {
                dlg.dismiss();
                WsUtil.toastUser(SucaiActivity.this, "网络连接失败");
                // 显示重加载面板
                network_failed.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Clears labels and items before notifying, so both adapters drop to zero rows while loading.
     * WaterFlowAdapter.getItemViewType reads labelList without a null check and relies on that
     * empty count.
     */
    void setLabel() {
        labelList = null;
        sucaisMap.clear();

        labelAdapter.notifyDataSetChanged();
        waterFlowAdapter.notifyDataSetChanged();

        new AsyncTask<Integer, Integer, SucaiCatList>() {

            @Override
            protected SucaiCatList doInBackground(Integer... arg0) {

                // Same cache-then-network order as setCategoryMenu, keyed by type and subtype.
                SucaiCatList ret = AgaoConfig.getLocalLabelList(SucaiActivity.this, sucaitype, subtype, true);
                if ((ret == null || ret.subcats.size() <= 0) && !WsUtil.isNetConnected(SucaiActivity.this)) {
                    ret = AgaoConfig.getLocalLabelList(SucaiActivity.this, sucaitype, subtype, false);
                }
                return ret;
            }

            @Override
            protected void onPostExecute(SucaiCatList result) {
                super.onPostExecute(result);
                if (result != null && result.subcats.size() > 0) {
                    labelList = result;
                    setLabelListDone();
                } else {
                    if (WsUtil.isNetConnected(SucaiActivity.this)) {
                        setLabelFromNet();
                    } else {
                        WsUtil.toastUser(SucaiActivity.this, "请连接网络");
                        // 显示重加载面板
                        network_failed.setVisibility(View.VISIBLE);
                    }
                }
            }
        }.execute(0);
    }

    /**
     * Wraps a local file path into a result intent: Sucai fills its fields from the file name and
     * writes them to the intent, and the type is added.
     */
    Intent sucaiResultIntent(String filepath) {
        Intent ret = new Intent();
        Sucai sc = new Sucai("");
        sc.localpath = filepath;
        sc.sucaitype = sucaitype;
        sc.parseFromFileName();
        sc.settoIntent(ret);
        ret.putExtra("IntentParam_SucaiType", sucaitype);
        // Sets the activity result itself, so callers that call setResult again pass the same
        // intent twice.
        setResult(RESULT_OK, ret);
        return ret;
    }

    @SuppressLint("SimpleDateFormat")
    public void opencamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The image-capture intent built above is replaced here, so the app's own CameraActivity
        // handles the capture.
        intent = new Intent(this, CameraActivity.class);
        File appTempDir = AgaoConfig.outFileDir(this);

        // kk is the 1–24 hour field; the dots keep colons out of the file name.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd kk.mm.ss");
        String sdt = simpleDateFormat
                .format(new Date(System.currentTimeMillis()));

        File picfile = new File(appTempDir, sdt + ".jpg");
        filePath = picfile.getPath();
        Uri fileurl = Uri.fromFile(picfile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileurl);
        // The result comes back in onActivityResult as Request_Camera.
        startActivityForResult(intent, Request_Camera);
    }

    /**
     * Opens the picker limited to one image; the chosen path comes back under "select_result".
     */
    public void openpicture() {
        Intent intent = new Intent(this, ImageSelectorActivity.class); // 打开图片选择
        intent.putExtra("max_select_count", 1);
        startActivityForResult(intent, Request_SelectImage);
    }

    /**
     * Only successful results are handled. Both the picker and the camera feed the image into
     * CropActivity, and the cropped path is then returned to the caller before finishing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == Request_SelectImage) {
                // 相册/图库选取
                if (data != null) {
                    // 得到图片的全路径
                    ArrayList<String> list = data.getStringArrayListExtra("select_result");
                    // Only the first path is used, matching the single-image limit set in
                    // openpicture.
                    String dst = list.get(0);
                    if (dst != null) {
                        cropPhoto(dst);
                    }
                }
            } else if (requestCode == Request_Camera) { // 拍照返回
                // The camera path is read from "pic_result" in the returned intent, not from
                // filePath.
                String strpath = data.getStringExtra("pic_result");
                cropPhoto(strpath);
            } else if (requestCode == Request_Crop) {
                String strpath = data.getStringExtra("pic_result");
                // The cropped file becomes the result, and the activity closes.
                Intent intent = sucaiResultIntent(strpath);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    public void cropPhoto(String photo_path) {
        Intent intent = new Intent(this, CropActivity.class);
        intent.putExtra("photo_path", photo_path);
        startActivityForResult(intent, Request_Crop);
    }

    /**
     * Dispatches by view id. The category tabs share one layout id, so their index comes from the
     * view tag.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == btn_camera.getId()) {
            opencamera();
        } else if (id == btn_image.getId() || id == R.id.title_right_iv
                || id == R.id.title_right_tv) {
            openpicture();
        } else if (id == reload.getId()) {
            // If categories already loaded, only labels and items reload; otherwise the whole
            // chain restarts from setCategoryMenu.
            if (subcatList != null && subcatList.subcats != null && subcatList.subcats.size() > 0) {
                // 素材列表
                setLabel();
            } else {
                // 素材分类
                setCategoryMenu();
            }
            // 隐藏重加载面板
            network_failed.setVisibility(View.GONE);
        } else if (id == network_setting.getId()) {
            // 直接进入网络基本设置页面
            Intent intentwlan = new Intent("android.settings.WIFI_SETTINGS");
            startActivity(intentwlan);
        } else if (id == R.id.sucai_category_item_tv) {
            int index = ((Integer) (v.getTag())).intValue();
            SucaiCat cat = subcatList.subcats.get(index);
            // Tapping the tab that is already current does nothing; otherwise the tab is selected,
            // subtype is switched and labels and items are reloaded.
            if (!cat.id.equals(subtype)) {
                setCategoryMenuItemIdxSelect(index);
                subtype = "" + cat.id;
                setLabel();
                network_failed.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSucaiSubCatLoaded(String sucaitype, SucaiCatList catlist) {

    }

    @Override
    public void onChangeSucaiTypeAndSubType(String sucaitype, String subtype) {
    }

    @Override
    public void onLoadSucaiResListSuccess(List<Sucai> sucais) {

    }

    /**
     * Rebinds the grid so items that finished downloading lose their download marker.
     */
    @Override
    public void downloadSucaiSuccess(Sucai sc) {
        waterFlowAdapter.notifyDataSetChanged();
    }

    @Override
    public void downloadSucaiFailed(Sucai sc) {

    }


    /**
     * Side list of labels with one row per labelList entry; the row at selectedIndex is drawn in
     * the accent colour and the others in grey.
     */
    class LabelAdapter extends AbsAdapter {

        /**
         * Index into labelList; set from grid scrolling, label taps and setLabelListDone.
         */
        private int selectedIndex = 0;

        public LabelAdapter(Context context) {
            super(context, R.layout.item_label);
        }

        @Override
        public int getCount() {
            return labelList != null && labelList.subcats != null ? labelList.subcats.size() : 0;
        }


        @Override
        public void setItemView(int i, View view) {
            TextView textView = (TextView) view.findViewById(R.id.label);
            SucaiCat cat = labelList.subcats.get(i);
            textView.setText(cat.name);
            if (i == selectedIndex) {
                textView.setTextColor(Color.parseColor("#2ab1d0"));
            } else {
                textView.setTextColor(Color.parseColor("#9f9f9f"));
            }
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
            notifyDataSetChanged();
        }
    }

    /**
     * Holder for a label header row in the grid; edit is shown only on the first header.
     */
    public static class SectionViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        ImageView edit;

        public SectionViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.section);
            edit = (ImageView) itemView.findViewById(R.id.sucai_edit);
        }
    }

    public static class LoadMoreViewHolder extends RecyclerView.ViewHolder {

        public LoadMoreViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder for one grid item: thumbnail, download marker, delete button and download progress
     * bar.
     */
    public static class SucaiViewHolder extends RecyclerView.ViewHolder {
        View needdownload;
        AdaptiveImageView imageView;
        View delete;
        ProgressBar progressBar;

        public SucaiViewHolder(View itemView) {
            super(itemView);
            needdownload = itemView.findViewById(R.id.needdownload);
            imageView = (AdaptiveImageView) itemView.findViewById(R.id.sucai);
            delete = itemView.findViewById(R.id.sucai_delete);
            progressBar = (ProgressBar) itemView.findViewById(R.id.download_progress);
        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Maps grid positions onto labelList and sucaisMap. Each label takes one header row, then its
     * items, then a load-more row if hasmore, and a single footer follows the last label. Example:
     * label 0 with 2 items, label 1 with 3 items plus hasmore, label 2 not loaded gives header 0,
     * items 1–2, header 3, items 4–6, load-more 7, header 8, footer 9.
     */
    class WaterFlowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SectionIndexer {

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Walks the labels, subtracting each header and block, until position lands on a header,
         * an item or a load-more row; anything past the last label is the footer. Example above:
         * position 7 falls in label 1's block of 4 as its last slot with hasmore set, so it is
         * load-more.
         */
        @Override
        public int getItemViewType(int position) {
            int count = 0;
            for (SucaiCat catalog : labelList.subcats) {
                if (count == position) {
                    return ITEM_VIEW_TYPE_CAT;
                }
                count++;
                SucaiList sucaiList = sucaisMap.get(catalog.id);
                if (sucaiList == null) {
                    continue;
                }
                int sz = sucaiList.sucais.size() + (sucaiList.hasmore() ? 1 : 0);
                if (count - 1 <= position && count + sz > position) {
                    if (count + sz - 1 == position && sucaiList.hasmore()) {
                        return ITEM_VIEW_TYPE_LOADMORE;
                    } else {
                        return ITEM_VIEW_TYPE_SUCAI;
                    }
                }
                count += sz;
            }
            return ITEM_VIEW_TYPE_FOOTER;
        }

        /**
         * Row index of label section's header: for each earlier label, one header plus its items
         * and load-more row. Example above: section 2 gives (1+2)+(1+4) = 8.
         */
        @Override
        public int getPositionForSection(int section) {
            int count = 0;
            if (labelList != null) {
                for (int i = 0; i < section; i++) {
                    SucaiCat catalog = labelList.subcats.get(i);
                    SucaiList sucaiList = sucaisMap.get(catalog.id);
                    if (sucaiList != null) {
                        count += sucaiList.sucais.size() + (sucaiList.hasmore() ? 1 : 0);
                    }
                    count++;
                }
            }
            return count;
        }

        /**
         * Inverse of getPositionForSection: subtract one header and one block per label until
         * position falls inside. Example above: position 5 leaves 4 after label 0's header, 2
         * after its items, 1 after label 1's header, and 1 < 4, so section 1.
         */
        @Override
        public int getSectionForPosition(int position) {
            int section = 0;
            if (labelList != null) {
                int count = position;
                for (SucaiCat catalog : labelList.subcats) {
                    if (count == 0) {
                        return section;
                    }
                    count--;
                    SucaiList sucaiList = sucaisMap.get(catalog.id);
                    if (sucaiList != null) {
                        int sz = sucaiList.sucais.size() + (sucaiList.hasmore() ? 1 : 0);
                        if (count < sz) {
                            return section;
                        }
                        count -= sz;
                    }
                    section++;
                }
            }
            return section;
        }

        /**
         * Returns the label objects themselves as sections, or null before labels load.
         */
        @Override
        public Object[] getSections() {
            return labelList != null ? labelList.subcats.toArray() : null;
        }

        /**
         * Inflates the layout for the given view type; each type gets its own holder class, and
         * onBindViewHolder checks for it.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            if (viewType == ITEM_VIEW_TYPE_CAT) {
                View view = LayoutInflater.from(SucaiActivity.this).inflate(R.layout.item_sucai_section, parent, false);
                viewHolder = new SectionViewHolder(view);
            } else if (viewType == ITEM_VIEW_TYPE_SUCAI) {
                View view = LayoutInflater.from(SucaiActivity.this).inflate(R.layout.item_sucai, parent, false);
                viewHolder = new SucaiViewHolder(view);
            } else if (viewType == ITEM_VIEW_TYPE_LOADMORE) {
                View view = LayoutInflater.from(SucaiActivity.this).inflate(R.layout.item_sucai_loadmore, parent, false);
                viewHolder = new LoadMoreViewHolder(view);
            } else if (viewType == ITEM_VIEW_TYPE_FOOTER) {
                View view = LayoutInflater.from(SucaiActivity.this).inflate(R.layout.item_sucai_footer, parent, false);
                viewHolder = new FooterViewHolder(view);
            }
            return viewHolder;
        }

        /**
         * Toggles edit mode from the first header's button. Entering edit needs that section to
         * hold at least one item, and the rebind shows or hides the delete buttons.
         */
        View.OnClickListener editClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击了目录或编辑按钮
                int section = (Integer) (v.getTag());
                SucaiCat catalog = labelList.subcats.get(section);
                SucaiList sucaiList = sucaisMap.get(catalog.id);
                if (state == GridState_Edit) {
                    state = GridState_Normal;
                } else if (state == GridState_Normal) {
                    if (sucaiList == null || sucaiList.sucais.isEmpty()) {
                        WsUtil.toastUser(SucaiActivity.this, "没有素材");
                        return;
                    }
                    state = GridState_Edit;
                }
                notifyDataSetChanged();

            }
        };

        /**
         * Deletes a local item after confirmation, using tags set in onBindViewHolder: the default
         * tag is the item index and R.string.app_name is the section.
         */
        View.OnClickListener deleteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击了删除
                int section = (Integer) (v.getTag(R.string.app_name));
                // The list is looked up when the button is tapped, so the index refers to
                // sucaisMap as it stands at that time.
                SucaiCat catalog = labelList.subcats.get(section);
                SucaiList sucaiList = sucaisMap.get(catalog.id);
                int idx = (Integer) (v.getTag());
                final Sucai sucai = sucaiList.sucais.get(idx);
                MiddleConfirmDialog dlg = new MiddleConfirmDialog(SucaiActivity.this, "确定删除选中的本地资源？", "删除", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes both the full file and the thumbnail if present, marks the
                        // result OK with no data, and reloads the local section from disk.
                        File sucaifile = new File(sucai.localpath);
                        if (sucaifile.exists()) {
                            sucaifile.delete();
                        }
                        File sucaithumbfile = new File(sucai.thumblocalpath);
                        if (sucaithumbfile.exists()) {
                            sucaithumbfile.delete();
                        }
                        SucaiActivity.this.setResult(RESULT_OK);
                        addLocalItems();
                    }
                });
                dlg.show();
            }
        };

        /**
         * Handles a tap on an item. A local item is returned to the caller at once. An item not
         * yet downloaded needs the network: "bg" items download straight away, and other types
         * first show SucaiDownloadDlg, downloading on confirm.
         */
        View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击了素材
                int section = (Integer) (v.getTag(R.string.app_name));
                SucaiCat catalog = labelList.subcats.get(section);
                SucaiList sucaiList = sucaisMap.get(catalog.id);
                int idx = (Integer) (v.getTag());
                final Sucai sucai = sucaiList.sucais.get(idx);
                // The holder is stored on the view under R.string.albumOk so the download task can
                // drive its progress bar.
                final SucaiViewHolder sucaiViewHolder = (SucaiViewHolder) v.getTag(R.string.albumOk);
                if (sucai.needDownload()) {
                    if (WsUtil.isNetConnected(SucaiActivity.this)) {
                        if (sucai.sucaitype.equals("bg")) {
                            final File savefile = sucai.getSucaiFileWithUrl(SucaiActivity.this);
                            final File thumbFile = sucai.getSucaiThumbFileWithThumbUrl(SucaiActivity.this);
                            String[] urls = {sucai.url, sucai.thumburl};
                            String[] files = {savefile.getAbsolutePath(), thumbFile.getAbsolutePath()};
                            // Downloads the full image and the thumbnail to the paths Sucai gives
                            // for their URLs. A non-null result counts as success: the download is
                            // counted, the result marked OK and the local section reloaded.
                            ImageSaveTask task = new ImageSaveTask(SucaiActivity.this, urls, files) {
                                @Override
                                protected void onPostExecute(String s) {
                                    if (s != null) {
                                        AgaoHelper.addSucaiDownloadCount(SucaiActivity.this, sucai.uuid);
                                        SucaiActivity.this.setResult(RESULT_OK);
                                        addLocalItems();
                                    } else {
                                        WsUtil.toastUser(SucaiActivity.this, "图片下载失败，请重试");
                                    }
                                    super.onPostExecute(s);
                                }

                                @Override
                                protected void onProgressUpdate(Integer... values) {
                                    int progressIdx = values[0];
                                    sucaiViewHolder.progressBar.setProgress(progressIdx);
                                    super.onProgressUpdate(values);
                                }
                            };
                            sucaiViewHolder.progressBar.setVisibility(View.VISIBLE);
                            task.execute(0);
                        } else {
                            final SucaiDownloadDlg dlg = new SucaiDownloadDlg(SucaiActivity.this, sucai, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    final File savefile = sucai.getSucaiFileWithUrl(SucaiActivity.this);
                                    final File thumbFile = sucai.getSucaiThumbFileWithThumbUrl(SucaiActivity.this);
                                    String[] urls = {sucai.url, sucai.thumburl};
                                    String[] files = {savefile.getAbsolutePath(), thumbFile.getAbsolutePath()};
                                    ImageSaveTask task = new ImageSaveTask(SucaiActivity.this, urls, files) {
                                        @Override
                                        protected void onPostExecute(String s) {
                                            if (s != null) {
                                                AgaoHelper.addSucaiDownloadCount(SucaiActivity.this, sucai.uuid);
                                                SucaiActivity.this.setResult(RESULT_OK);
                                                addLocalItems();
                                            } else {
                                                // On failure both target files are deleted, so
                                                // neither half of a broken download stays on disk.
                                                new File(this.files[0]).delete();
                                                new File(this.files[1]).delete();
                                                WsUtil.toastUser(SucaiActivity.this, "图片下载失败，请重试");
                                            }
                                            super.onPostExecute(s);
                                        }

                                        @Override
                                        protected void onProgressUpdate(Integer... values) {
                                            int progressIdx = values[0];
                                            sucaiViewHolder.progressBar.setProgress(progressIdx);
                                            super.onProgressUpdate(values);
                                        }
                                    };
                                    sucaiViewHolder.progressBar.setVisibility(View.VISIBLE);
                                    task.execute(0);
                                }
                            });
                            dlg.show(getFragmentManager(), "");
                        }
                    } else {
                        WsUtil.toastUser(SucaiActivity.this, "请连接网络");
                    }
                } else {
                    // Already on disk, so the item is returned and the activity closes.
                    Intent ret = sucaiResultIntent(sucai.localpath);
                    SucaiActivity.this.setResult(RESULT_OK, ret);
                    finish();
                }
            }
        };

        /**
         * Binds one grid row. The type is recomputed from position and the same walk as
         * getSectionForPosition finds the section and the index within its block.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            int viewType = getItemViewType(position);
            // The footer has no data to bind; it only spans all columns.
            if (viewType == ITEM_VIEW_TYPE_FOOTER) {
                params.setFullSpan(true);
                return;
            } else if (viewType == ITEM_VIEW_TYPE_SUCAI && !(holder instanceof SucaiViewHolder)) {
                return;
            } else if (viewType == ITEM_VIEW_TYPE_CAT && !(holder instanceof SectionViewHolder)) {
                return;
            }

            // After the walk, count is the row's index within its section's block, and it is 0 on
            // a header. Example above: position 5 ends with section 1 and index 1.
            int count = position;
            int section = 0;
            SucaiCat catalog = null;
            SucaiList sucaiList = null;

            for (SucaiCat c : labelList.subcats) {
                if (count == 0) {
                    catalog = c;
                    break;
                }
                count--;
                sucaiList = sucaisMap.get(c.id);
                if (sucaiList != null) {
                    int sz = sucaiList.sucais.size() + (sucaiList.hasmore() ? 1 : 0);
                    if (count < sz) {
                        catalog = c;
                        break;
                    }
                    count -= sz;
                }
                section++;
            }

            int idx = count;
            // Reloads catalog and list from section, because the walk leaves sucaiList pointing at
            // the last label it passed.
            catalog = labelList.subcats.get(section);
            sucaiList = sucaisMap.get(catalog.id);
            if (viewType == ITEM_VIEW_TYPE_CAT) {
                params.setFullSpan(true);
                SectionViewHolder sectionViewHolder = (SectionViewHolder) holder;
                sectionViewHolder.title.setText(catalog.name);
                // Only position 0, the local label's header, gets the edit button; its tag is the
                // section that editClickListener reads.
                if (position == 0) {
                    sectionViewHolder.edit.setVisibility(View.VISIBLE);
                    sectionViewHolder.edit.setImageResource(state == GridState_Edit ? R.drawable.sucai_cancel : R.drawable.sucai_edit);
                    sectionViewHolder.edit.setTag(section);
                    sectionViewHolder.edit.setOnClickListener(editClickListener);
                } else {
                    sectionViewHolder.edit.setVisibility(View.GONE);
                }
            } else if (viewType == ITEM_VIEW_TYPE_SUCAI) {
                params.setFullSpan(false);
                Sucai sucai = sucaiList.sucais.get(idx);
                SucaiViewHolder sucaiViewHolder = (SucaiViewHolder) holder;
                WsUtil.err("Sucai " + sucai.id);

                sucai.setImageViewThumbImage(sucaiViewHolder.imageView, SucaiActivity.this, 4);

                // 缩略图图片长宽比
                float rt = 1.0f;
                // Only "bg" and "border" items use a stored ratio; others stay square. ratiostr is
                // "width.height", so "3.4" gives 3/4 = 0.75.
                if (sucai.sucaitype.equals("bg")
                        || sucai.sucaitype.equals("border")) {
                    if (sucai.ratiostr != null) {
                        String[] wh = sucai.ratiostr.split("\\.");
                        if (wh.length >= 2) {
                            float tw = Integer.parseInt(wh[0]);
                            float th = Integer.parseInt(wh[1]);
                            rt = tw / th;
                        }
                    }
                }

                sucaiViewHolder.imageView.setmRatio(rt);
                sucaiViewHolder.needdownload.setVisibility(sucai.needDownload() ? View.VISIBLE : View.GONE);
                sucaiViewHolder.progressBar.setProgress(0);
                sucaiViewHolder.progressBar.setVisibility(View.GONE);
                // Delete buttons exist only in section 0, the local items, and show only in edit
                // mode.
                if (section == 0) {
                    sucaiViewHolder.delete.setVisibility(state == GridState_Edit ? View.VISIBLE : View.GONE);
                    sucaiViewHolder.delete.setTag(idx);
                    sucaiViewHolder.delete.setTag(R.string.app_name, section);
                    sucaiViewHolder.delete.setOnClickListener(deleteClickListener);
                } else {
                    sucaiViewHolder.delete.setVisibility(View.GONE);
                }
                // The item view carries index, section and holder as tags for itemClickListener.
                sucaiViewHolder.itemView.setTag(idx);
                sucaiViewHolder.itemView.setTag(R.string.app_name, section);
                sucaiViewHolder.itemView.setTag(R.string.albumOk, sucaiViewHolder);
                sucaiViewHolder.itemView.setOnClickListener(itemClickListener);
            } else if (viewType == ITEM_VIEW_TYPE_LOADMORE) {
                // The load-more row spans all columns. A tap asks for page size/9 of that label:
                // with 18 items loaded it requests page 2, and the response is appended in
                // setSucaiFromNet.
                params.setFullSpan(true);
                final SucaiCat cat = catalog;
                final SucaiList list = sucaiList;
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setSucaiFromNet("" + cat.id, list.sucais.size() / 9);
                    }
                });
            }
        }

        /**
         * One row per label, plus each loaded list's items and load-more row, plus one footer when
         * anything is counted. With no labels the count is 0, so no footer shows while loading.
         */
        @Override
        public int getItemCount() {
            int sz = 0;
            if (labelList != null) {
                sz += labelList.subcats.size();
                Collection<SucaiList> values = sucaisMap.values();
                for (Iterator<SucaiList> iterator = values.iterator(); iterator.hasNext(); ) {
                    SucaiList list = iterator.next();
                    sz += list.sucais.size() + (list.hasmore() ? 1 : 0);
                }
            }
            if (sz > 0) {
                sz += 1;
            }
            return sz;
        }
    }

    /**
     * Pairs a label id with its list so setSucai's background task can publish both in one
     * progress value.
     */
    static class CatSucaiList {
        String catid;
        SucaiList sucais;

        public CatSucaiList(String catid, SucaiList sucais) {
            this.catid = catid;
            this.sucais = sucais;
        }
    }
}
