/*
 * Lets the user pick images from the device's external media store, either one image or up to a
 * maximum count, or take a new photo through CameraActivity, and returns the chosen file paths to
 * the caller. onCreate reads the intent extras, picks single or multi mode, builds the album popup
 * and the grid adapter, then starts a cursor loader. onLoadFinished turns the cursor into
 * photoModels and a per-album map and hands both to the adapters. Grid taps keep resultList in
 * step with the check marks, the album popup swaps which list the grid shows, and ok() returns
 * resultList as the result.
 */
package com.milelin.agao.imageselector;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.milelin.agao.AgaoConfig;
import com.milelin.agao.R;
import com.milelin.agao.camera.CameraActivity;
import com.milelin.agao.fragments.TitleFrag;
import com.milelin.agao.imageselector.adapter.AlbumAdapter;
import com.milelin.agao.imageselector.adapter.PhotoAdapter;
import com.milelin.agao.imageselector.model.AlbumModel;
import com.milelin.agao.imageselector.model.PhotoModel;
import com.milelin.base.DisplayUtil;
import com.milelin.base.WsUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Activity to select images on the device.
 */
public class ImageSelectorActivity extends FragmentActivity implements
        View.OnClickListener {
    /**
     * Request code for CameraActivity, matched again in onActivityResult.
     */
    private static final int REQUEST_CAMERA = 1001;

    /**
     * Int extra with the selection limit; it defaults to 9, and a value of 1 switches the screen
     * to single mode.
     */
    public static final String EXTRA_MAX_COUNT = "max_select_count";

    /**
     * Key of the String ArrayList of chosen file paths that okAction puts in the result intent.
     */
    public static final String EXTRA_RESULT = "select_result";

    /**
     * Paths to start as selected; a loaded photo whose path is in this list begins checked.
     */
    public static final String EXTRA_DEFAULT_SELECTED_LIST = "default_list";

    /**
     * Whether the full-image grid gets a camera cell; defaults to true and is never passed when a
     * single album is shown.
     */
    public static final String EXTRA_SHOW_CAMERA = "show_camera";

    private static final int LOADER_ALL = 0;

    /**
     * Grid cell width is screen width divided by this, e.g. 1080 px / 3 = 360 px per cell.
     */
    private int numColumns = 3;

    /**
     * Selected paths in tap order; this list is what the caller receives, and it is replaced
     * outright by the preselected list when one is passed.
     */
    private ArrayList<String> resultList = new ArrayList<String>();

    /**
     * Every non-empty, readable image from the latest cursor, newest first; backs the first album
     * entry.
     */
    private List<PhotoModel> photoModels = new ArrayList<PhotoModel>();

    /**
     * Keyed by bucket display name; the lists hold the same PhotoModel objects as photoModels, so
     * a check made in one view shows in the other.
     */
    private Map<String, List<PhotoModel>> albums = new HashMap<String, List<PhotoModel>>();

    private PhotoAdapter photoAdapter;

    private AlbumAdapter albumAdapter;

    private View mPopupAnchorView;
    private TextView mAlbum;
    private TextView mPreview;
    private GridView photo_grid;

    /**
     * The down arrow marks the album popup as closed, the up arrow as open.
     */
    private Drawable spinnerDown, spinnerUp;
    TitleFrag titleFrag;
    private ListPopupWindow mAlbumPopupWindow;
    private int maxCount;
    private boolean isShowCamera;
    /**
     * Album lists are filled only while this is false, that is, during a cursor pass.
     */
    private boolean hasAlbumGened = false;
    private int mode;
    /**
     * The album and preview buttons, switched off while onClick runs and switched back on after
     * it.
     */
    private List<View> views = new ArrayList<View>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_selector);

        WsUtil.onOutOfMemory();

        Intent intent = getIntent();

        isShowCamera = intent.getBooleanExtra(EXTRA_SHOW_CAMERA, true);

        maxCount = intent.getIntExtra(EXTRA_MAX_COUNT, 9);

        if (intent.hasExtra(EXTRA_DEFAULT_SELECTED_LIST)) {
            resultList = intent.getStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST);

        }
        mode = PhotoAdapter.MODE_MULTI; // 多选

        if (maxCount == 1) {
            mode = PhotoAdapter.MODE_SINGLE; //单选
        }

        // views
        mPopupAnchorView = findViewById(R.id.footer);
        mAlbum = (TextView) findViewById(R.id.album_btn);
        mPreview = (TextView) findViewById(R.id.preview_btn);

        // apply click
        mAlbum.setOnClickListener(this);
        mPreview.setOnClickListener(this);

        // titleview

        spinnerDown = getResources().getDrawable(R.drawable.ic_spinner_down);

        spinnerUp = getResources().getDrawable(R.drawable.ic_spinner_up);

        // setCompoundDrawables draws with each drawable's own bounds, so without these 30x30
        // bounds the arrows would not appear.
        spinnerDown.setBounds(0, 0, 30, 30);
        spinnerUp.setBounds(0, 0, 30, 30);

        titleFrag = (TitleFrag) getFragmentManager().findFragmentById(R.id.title_frag);

        titleFrag.titleTextView.setCompoundDrawables(null, null, spinnerDown, null);

        titleFrag.titleLayout.setOnClickListener(this);

        // Confirm and preview start enabled only when preselected paths exist.
        int count = resultList.size();
        if (count == 0) {
            titleFrag.titleRightTextView.setEnabled(false);
            mPreview.setEnabled(false);
        } else {
            titleFrag.titleRightTextView.setEnabled(true);
            mPreview.setEnabled(true);
        }

        // The confirm label is formatted with the selected count and the limit, e.g. 2 and 9.
        titleFrag.titleRightTextView.setText(String.format(getResources().getString(R.string.albumOk), count, maxCount));
        mPreview.setText(String.format(getResources().getString(R.string.albumPreview), count));


        // onclick
        titleFrag.titleRightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm does nothing with an empty selection.
                if (resultList == null || resultList.size() <= 0) {
                    return;
                }
                ok();
            }
        });

        // Single mode hides confirm because one tap already finishes the screen.
        if (mode == PhotoAdapter.MODE_SINGLE) {
            titleFrag.titleRightTextView.setVisibility(View.GONE);
        } else if (mode == PhotoAdapter.MODE_MULTI) {
            titleFrag.titleRightTextView.setVisibility(View.VISIBLE);
        }



        photo_grid = (GridView) findViewById(R.id.photo_grid);

        // sizes
        int sw = DisplayUtil.getDisplayWidthPixels(this);

        int sh = DisplayUtil.getDisplayheightPixels(this);

        // albumAdapter
        albumAdapter = new AlbumAdapter(this);
        // Must run after titleFrag is found, since the popup anchors to the title's right layout.
        createPopupAlbumList(sw, sh);

        // The adapter gets the computed cell width, the screen width over numColumns.
        photoAdapter = new PhotoAdapter(this, mode, sw / numColumns);

        photo_grid.setAdapter(photoAdapter);

        // Starts the media query, or reconnects to an existing loader after a configuration
        // change; rows arrive in onLoadFinished.
        getSupportLoaderManager().initLoader(LOADER_ALL, null, mLoaderCallbacks);

        // onclick
        photo_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A null item is the camera cell; tapping it opens the camera instead of
                // selecting.
                if (photoAdapter.getItem(position) == null) {
                    cameraShot();
                } else {
                    PhotoModel phm = photoAdapter.getItem(position);
                    WsUtil.err("Select image " + phm.getPath());
                    // Single mode replaces any selection with the tapped path and returns at once.
                    if (mode == PhotoAdapter.MODE_SINGLE) { // single

                        resultList.clear();
                        resultList.add(phm.getPath());
                        ok();
                    } else if (mode == PhotoAdapter.MODE_MULTI) { // multile
                        // Multi mode toggles the photo and keeps resultList in step, adding or
                        // removing its path; a photo over the limit stays unchecked.
                        if (!phm.isChecked() && resultList.size() >= maxCount) {
                            return;
                        }
                        phm.setChecked(!phm.isChecked());
                        if (phm.isChecked()) {
                            resultList.add(phm.getPath());
                        } else {
                            resultList.remove(phm.getPath());
                        }
                        // Counters and enabled states are refreshed the same way as in onCreate.
                        int count = resultList.size();
                        if (count == 0) {
                            titleFrag.titleRightTextView.setEnabled(false);
                            mPreview.setEnabled(false);
                        } else {
                            titleFrag.titleRightTextView.setEnabled(true);
                            mPreview.setEnabled(true);
                        }

                        titleFrag.titleRightTextView.setText(String.format(getResources().getString(R.string.albumOk), count, maxCount));
                        mPreview.setText(String.format(getResources().getString(R.string.albumPreview), count));

                        // Forces the grid to redraw so the toggled check mark shows.
                        photoAdapter.notifyDataSetInvalidated();
                    }

                }

            }
        });
        views.add(mAlbum);
        views.add(mPreview);

        // Time the screen was entered, in milliseconds.
        enterTime = System.currentTimeMillis();
    }

    long enterTime;

    /**
     * The album button and the title bar both open the album popup; only the title path flips the
     * arrow up, and the dismiss listener flips it back.
     */
    @Override
    public void onClick(View v) {
        for (int ii = 0; ii < views.size(); ii++) {
            views.get(ii).setEnabled(false);
        }
        int id = v.getId();
        if (id == mAlbum.getId()) {
            mAlbumPopupWindow.show();
        } else if (id == titleFrag.titleLayout.getId()) {
            mAlbumPopupWindow.show();
            titleFrag.titleTextView.setCompoundDrawables(null, null, spinnerUp, null);
        } else if (id == mPreview.getId()) {
        }

        for (int ii = 0; ii < views.size(); ii++) {
            views.get(ii).setEnabled(true);
        }

    }


    /**
     * The popup spans the full width w and half the height h, e.g. 1920 px tall gives a 960 px
     * list.
     */
    private void createPopupAlbumList(int w, int h) {
        mAlbumPopupWindow = new ListPopupWindow(this);
        mAlbumPopupWindow.setBackgroundDrawable(new ColorDrawable(0xffffffff));
        mAlbumPopupWindow.setAdapter(albumAdapter);
        mAlbumPopupWindow.setContentWidth(w);
        mAlbumPopupWindow.setWidth(w);
        mAlbumPopupWindow.setHeight(h / 2);
        mAlbumPopupWindow.setAnchorView(titleFrag.titleRightLayout);
        // Modal, so a touch outside closes the popup instead of reaching the grid.
        mAlbumPopupWindow.setModal(true);
        mAlbumPopupWindow.setAdapter(albumAdapter);
        mAlbumPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                albumAdapter.select(position);
                mAlbumPopupWindow.dismiss();
                AlbumModel album = (AlbumModel) parent.getAdapter().getItem(position);
                // Position 0 is the all-images entry built first in onLoadFinished, and only that
                // entry shows the camera cell.
                if (position == 0) {
                    photoAdapter.setData(photoModels, isShowCamera);
                } else {
                    // Any other entry is looked up in the map by the album name it shows.
                    List<PhotoModel> photos = albums.get(album.getName());
                    photoAdapter.setData(photos, false);
                }

                mAlbum.setText(album.getName());
                titleFrag.titleTextView.setText(album.getName());

            }
        });

        mAlbumPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Restores the down arrow however the popup closes, by item tap or outside touch.
                titleFrag.titleTextView.setCompoundDrawables(null, null, spinnerDown, null);
            }
        });

    }


    private void priview(ArrayList<String> paths) {

    }

    /**
     * Starts CameraActivity with an output Uri for a new JPEG in AgaoConfig's output folder, named
     * from the current time; kk gives hours 01 to 24.
     */
    private void cameraShot() {
        Intent takepicture_i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        takepicture_i = new Intent(this, CameraActivity.class);

        // A size limit of 800000 bytes passed as an extra to the camera screen.
        takepicture_i.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 800000);


        File tmpFolder = AgaoConfig.outFileDir(this);

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd kk.mm.ss");
        String sdt = df.format(new Date(System.currentTimeMillis()));
        File dest = new File(tmpFolder, "" + sdt + ".jpg");
        filePath = dest.getPath();
        Uri mImageUri = Uri.fromFile(dest);
        takepicture_i.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        startActivityForResult(takepicture_i, REQUEST_CAMERA);

    }

    /**
     * Returns resultList under EXTRA_RESULT with RESULT_OK and closes the screen.
     */
    private void okAction() {
        Intent data = new Intent();
        data.putStringArrayListExtra(EXTRA_RESULT, resultList);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private void ok() {
        okAction();
    }

    private String filePath = "";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A camera result replaces the whole selection with the one path under "pic_result" and
        // finishes, in either mode.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CAMERA) {
            String path = data.getStringExtra("pic_result");
            resultList.clear();
            resultList.add(path);
            ok();
        } else {

            super.onActivityResult(requestCode, resultCode, data);
        }

    }


    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        // Column order matters: index 0 is the file path, 1 date added, 2 album name, 4 file size.
        private final String[] IMAGE_PROJECTION = {

                MediaStore.Images.Media.DATA,

                MediaStore.Images.Media.DATE_ADDED,

                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,

                MediaStore.Images.Media.BUCKET_ID,

                MediaStore.Images.Media.SIZE};

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            if (id == LOADER_ALL) {
                // All external images with no filter, newest first by date added.
                return new CursorLoader(ImageSelectorActivity.this,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, null, null, IMAGE_PROJECTION[1] + " DESC");
            }

            // Any other loader id gets no loader.
            return null;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            photoModels.clear();
            // Album lists are rebuilt from each cursor, together with photoModels.
            albums.clear();
            hasAlbumGened = false;
            // A cursor handed over again (after a rotation) is read from its start.
            data.moveToPosition(-1);
            while (data.moveToNext()) {
                // Rows reporting zero or negative size are skipped.
                int size = data.getInt(data.getColumnIndexOrThrow(IMAGE_PROJECTION[4]));
                if (size <= 0) {
                    continue;
                }
                Uri imageUri = Uri.parse(data.getString(data.getColumnIndexOrThrow(IMAGE_PROJECTION[0])));


                String path = data.getString(data.getColumnIndexOrThrow(IMAGE_PROJECTION[0]));
                File file = new File(path);
                // Rows whose file is gone or unreadable are skipped, so the grid lists only files
                // that can be opened.
                if (!file.exists() || !file.canRead()) {
                    continue;
                }
                String album = data.getString(data.getColumnIndexOrThrow(IMAGE_PROJECTION[2]));
                // Checked if the path is already selected, which keeps check marks across a
                // reload.
                PhotoModel p = new PhotoModel(path, resultList.contains(path));
                photoModels.add(p);
                // Album lists hold the same PhotoModel objects as the grid.
                if (!hasAlbumGened) {
                    if (!albums.containsKey(album)) {
                        List<PhotoModel> photos = new ArrayList<PhotoModel>();
                        photos.add(p);
                        albums.put(album, photos);
                    } else {
                        List<PhotoModel> photos = albums.get(album);
                        photos.add(p);
                    }
                }

            }


            // First entry covers all images, with the newest photo as cover and the full count.
            List<AlbumModel> albumModels = new ArrayList<AlbumModel>();
            String album = getResources().getString(R.string.allImage);
            String imagePath = "";
            int size = photoModels.size();
            if (size > 0) {
                imagePath = photoModels.get(0).getPath();
            }
            albumModels.add(new AlbumModel(album, imagePath, size));
            // HashMap order is undefined, so albums after the first entry appear in no fixed
            // order.
            Iterator iter = albums.keySet().iterator();
            while (iter.hasNext()) {
                album = iter.next().toString();
                List<PhotoModel> photos = albums.get(album);
                size = photos.size();
                if (size > 0) {
                    imagePath = photos.get(0).getPath();
                }
                albumModels.add(new AlbumModel(album, imagePath, size));
            }

            // Each load resets the popup, grid and titles to the all-images entry, whatever album
            // was shown before.
            albumAdapter.SetData(albumModels);
            albumAdapter.select(0);


            photoAdapter.setData(photoModels, isShowCamera);

            titleFrag.titleTextView.setText(albumModels.get(0).getName());
            mAlbum.setText(albumModels.get(0).getName());

            // Set after each pass; the next cursor clears and refills the album lists.
            hasAlbumGened = true;

        }

        // Nothing is released here; photoModels holds paths, not the cursor.
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen's resume to the MobclickAgent analytics session, paired with onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
