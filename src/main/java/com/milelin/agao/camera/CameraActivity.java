/*
 * Runs a full-screen camera screen that shows a live preview, lets the user switch flash mode and
 * camera, and takes one photo. The camera's lifetime follows the preview surface:
 * SurfaceHolderCallback opens it through setUpCamera when the surface is created and frees it
 * through releaseCamera when the surface is destroyed. setUpCamera uses CameraHelper for display
 * and JPEG rotation, and initCamera picks picture and preview sizes, cached in picSize and
 * previewSize. A shot flows from takePicture to PictureListener, then to SavePicTask, which saves
 * the image off the UI thread and returns its path to the caller as the activity result.
 */
package com.milelin.agao.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.umeng.analytics.MobclickAgent;
import com.milelin.agao.AgaoConfig;
import com.milelin.agao.R;
import com.milelin.base.BaseActivity;
import com.milelin.base.BitmapUtil;
import com.milelin.base.WaitingTask;
import com.milelin.base.WsUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CameraActivity extends BaseActivity implements OnClickListener {

    public static final String EXTRA_RESULT = "pic_result";

    private SurfaceView surfaceView;

    private ImageView trigger;

    private ImageView close;

    private ImageView library;

    /**
     * Null whenever no camera is held; only setUpCamera (which may store null) and releaseCamera
     * assign it.
     */
    private Camera mCamera = null;
    /**
     * Id handed to CameraHelper.openCamera; set in surfaceCreated and swapped between back and
     * front ids by flipCamera.
     */
    private int mCurrentCameraId = 0;

    private RelativeLayout cameralayout;

    private ImageView flashBtn;

    private ImageView flipBtn;

    private CameraHelper mCameraHelper;

    private List<View> views = new ArrayList<View>();

    private OrientationEventListener orientationEventListener;

    /**
     * Device orientation in degrees, rounded to the nearest multiple of 90 where it is read
     * (setUpCamera and SavePicTask).
     */
    private int orientation = 0;

    /**
     * Cached sizes that initCamera computes once per opened camera; releaseCamera clears them so a
     * flipped camera is matched against its own supported sizes.
     */
    private Size picSize = null;
    private Size previewSize = null;

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_camera);
        // The surface is built in code, and the camera is not opened here but in the holder
        // callback once the surface exists.
        surfaceView = new SurfaceView(this);
        WsUtil.onOutOfMemory();
        // The legacy Camera preview needs a push-buffer surface on releases before API 11; later
        // releases set this type themselves and ignore the call.
        surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceView.getHolder().addCallback(new SurfaceHolderCallback());

        cameralayout = (RelativeLayout) findViewById(R.id.cameralayout);
        cameralayout.addView(surfaceView, ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);

        close = (ImageView) findViewById(R.id.close);
        library = (ImageView) findViewById(R.id.library);
        trigger = (ImageView) findViewById(R.id.trigger);
        flashBtn = (ImageView) findViewById(R.id.flashBtn);
        flipBtn = (ImageView) findViewById(R.id.flipBtn);

        close.setOnClickListener(this);
        library.setOnClickListener(this);
        trigger.setOnClickListener(this);
        flashBtn.setOnClickListener(this);
        flipBtn.setOnClickListener(this);

        mCameraHelper = new CameraHelper(this);
        // Flipping needs both a front and a back id; a device with only a back camera gets -1 for
        // the front and the flip button is hidden.
        boolean canSwitch = (mCameraHelper.getFrontCameraId() != -1 && mCameraHelper
                .getBackCameraId() != -1);

        if (canSwitch) {
            flipBtn.setVisibility(View.VISIBLE);
        } else {
            flipBtn.setVisibility(View.GONE);
        }

        // Listens to screen orientation changes
        orientationEventListener = new ScreenOrientationEventListener(this);
        // The listener is enabled only when the device can report orientation; onDestroy disables
        // it in either case.
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        }
    }

    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View v) {
        int i;
        for (i = 0; i < views.size(); i++) {
            views.get(i).setEnabled(false);
        }

        int id = v.getId();

        if (id == trigger.getId()) {
            takePicture();
        } else if (id == library.getId()) {
            // The library button has no action here
        } else if (id == close.getId()) {
            finish();
        } else if (id == flashBtn.getId()) {
            switchFlash();
        } else if (id == flipBtn.getId()) {
            flipCamera();
        }
        for (i = 0; i < views.size(); i++) {
            views.get(i).setEnabled(true);
        }
    }

    /**
     * Shutter and raw callbacks are null, so only the JPEG callback in PictureListener receives
     * data.
     */
    private void takePicture() {
        if (mCamera != null) {
            mCamera.takePicture(null, null, new PictureListener());
        }
    }

    /**
     * Cycles off to on, on to auto, auto to off, taking each step only if the target mode is
     * supported; from on with no auto support it goes straight to off. Any other current mode
     * leaves parameters and icon unchanged.
     */
    private void switchFlash() {
        if (mCamera != null && mCamera.getParameters() != null
                && mCamera.getParameters().getSupportedFlashModes() != null) {
            Camera.Parameters parameters = mCamera.getParameters();

            String curFlashMode = parameters.getFlashMode();
            List<String> supportedFlashMode = parameters.getSupportedFlashModes();

            if (Camera.Parameters.FLASH_MODE_OFF.equals(curFlashMode)
                    && supportedFlashMode.contains(Camera.Parameters.FLASH_MODE_ON)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                mCamera.setParameters(parameters);
                flashBtn.setImageResource(R.drawable.camera_flash_on);
            } else if (Camera.Parameters.FLASH_MODE_ON.equals(curFlashMode)) {
                if (supportedFlashMode.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    flashBtn.setImageResource(R.drawable.camera_flash_auto);
                    mCamera.setParameters(parameters);
                } else if (supportedFlashMode.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    flashBtn.setImageResource(R.drawable.camera_flash_off);
                    mCamera.setParameters(parameters);
                }
            } else if (Camera.Parameters.FLASH_MODE_AUTO.equals(curFlashMode)
                    && supportedFlashMode.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(parameters);
                flashBtn.setImageResource(R.drawable.camera_flash_off);
            }

        }

    }

    /**
     * The open camera is released before the other id is opened, since the legacy API holds one
     * camera per open call. An id matching neither the back nor the front id is reopened
     * unchanged.
     */
    private void flipCamera() {
        releaseCamera();
        if (mCurrentCameraId == mCameraHelper.getBackCameraId()) {
            mCurrentCameraId = mCameraHelper.getFrontCameraId();
        } else if (mCurrentCameraId == mCameraHelper.getFrontCameraId()) {
            mCurrentCameraId = mCameraHelper.getBackCameraId();
        }
        setUpCamera();
    }

    /**
     * Only stops the preview; the camera stays held until surfaceDestroyed releases it.
     */
    protected void onPause() {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
        super.onPause();
    }

    /**
     * Restarts the preview if the camera survived the pause; if it was released, surfaceCreated
     * reopens it instead.
     */
    protected void onResume() {
        if (mCamera != null) {
            mCamera.startPreview();
        }
        super.onResume();
        MobclickAgent.onResume(this);
    }

    protected void onDestroy() {
        releaseCamera();
        orientationEventListener.disable();
        super.onDestroy();
        MobclickAgent.onPause(this);
    }

    /**
     * When this function returns, mCamera will be null.
     */
    private void releaseCamera() {
        // Clearing the cached sizes first forces the next initCamera to choose sizes for whichever
        // camera is opened next.
        if (mCamera != null) {
            picSize = null;
            previewSize = null;
            // Call stopPreview() to stop updating the preview surface.
            mCamera.stopPreview();
            // Call release() to release the camera for use by other
            // applications.
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Order matters: the preview display and orientation are set and parameters applied before
     * startPreview. A null from openCamera leaves mCamera null, which surfaceCreated uses to try
     * the front camera.
     */
    private void setUpCamera() {
        mCamera = mCameraHelper.openCamera(mCurrentCameraId);
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(surfaceView.getHolder());
                mCameraHelper.setCameraDisplayOrientation(this, mCurrentCameraId, mCamera);

                initCamera();

                // Integer division rounds to the nearest quarter turn: 130 gives 175/90*90 = 90,
                // and 350 gives 360, which getRotationOrientation folds back with its modulo 360.
                int degree = (orientation + 45) / 90 * 90;
                mCameraHelper.setRotationOrientation(mCurrentCameraId, mCamera, degree);
                mCamera.startPreview();

                // The flash button is shown only for the back camera.
                if (mCurrentCameraId == mCameraHelper.getBackCameraId()) {
                    flashBtn.setVisibility(View.VISIBLE);
                } else {
                    flashBtn.setVisibility(View.GONE);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called from surfaceChanged; after a successful focus initCamera applies the parameters
     * again.
     */
    private void initAutoFocus() {
        if (mCamera != null)
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    if (success) {
                        initCamera();
                    }
                }
            });
    }

    private void initCamera() {
        if (mCamera != null && mCamera.getParameters() != null) {
            Camera.Parameters parameters = mCamera.getParameters();

            parameters.setPictureFormat(ImageFormat.JPEG);
            // Raw parameter key; 100 is the highest JPEG quality.
            parameters.set("jpeg-quality", 100);
            // A fixed-focus camera rejects auto focus, and with it the whole parameter set.
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO))
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

            if (picSize == null)
                picSize = findBestPictureResolution();

            if (picSize != null)
                parameters.setPictureSize(picSize.width, picSize.height);

            if (previewSize == null)
                previewSize = findBestPreviewResolution();

            if (previewSize != null)
                parameters.setPreviewSize(previewSize.width, previewSize.height);

            // A rejected parameter set is ignored, so the camera keeps its previous parameters.
            try {
                mCamera.setParameters(parameters);
            } catch (Exception e) {
            }
        }
    }

    // 选择合适的分辨率
    private Size findBestPictureResolution() {
        // Returns the largest supported size whose pixel count does not exceed
        // AgaoConfig.SuitPixels, falling back to the smallest size if none qualifies.
        Camera.Parameters cameraParameters = mCamera.getParameters();
        List<Size> supportedPicResolutions = cameraParameters.getSupportedPictureSizes();

        Size defaultSize = cameraParameters.getPictureSize();

        // With no readable size list, or before the surface has been laid out (width or height 0),
        // the camera's current picture size is returned.
        if (supportedPicResolutions == null || supportedPicResolutions.isEmpty())
            return defaultSize;

        int previewWidth = surfaceView.getWidth();
        int previewHeight = surfaceView.getHeight();
        if (previewWidth == 0 || previewHeight == 0) {
            return defaultSize;
        }
        double previewRation = (double) previewWidth / (double) previewHeight;

        // 排序
        List<Size> sortedSupportedPicResolutions = new ArrayList<Size>(supportedPicResolutions);
        // Sorts by ascending pixel count on a copy, leaving the parameters' list untouched; equal
        // counts keep their order because the sort is stable.
        Collections.sort(sortedSupportedPicResolutions, new Comparator<Size>() {
            @Override
            public int compare(Camera.Size a, Camera.Size b) {
                int aPixels = a.height * a.width;
                int bPixels = b.height * b.width;
                if (aPixels > bPixels) {
                    return 1;
                }
                if (aPixels < bPixels) {
                    return -1;
                }
                return 0;
            }
        });

        // Starts from the smallest size, so it is the answer even if it exceeds the limit.
        Size bestSize = sortedSupportedPicResolutions.get(0);
        int width = bestSize.width;
        int height = bestSize.height;
        boolean isCandidateLandscape = width > height;
        int maybeFlippedWidth = isCandidateLandscape ? height : width;
        int maybeFlippedHeight = isCandidateLandscape ? width : height;
        double distortion = Math.abs(maybeFlippedWidth / (double) maybeFlippedHeight
                - previewRation);

        for (int i = 1; i < sortedSupportedPicResolutions.size(); i++) {
            Size size = sortedSupportedPicResolutions.get(i);
            width = size.width;
            height = size.height;
            WsUtil.err("Camera output resolution(" + width + "," + height + ")");

            // With sizes 640x480, 1280x720 and 1920x1080 and a limit between 921600 and 2073600
            // pixels, 1280x720 wins as the largest size within the limit.
            if (width * height <= AgaoConfig.SuitPixels) {
                if (size.width * size.height > bestSize.width * bestSize.height)
                    bestSize = size;
                WsUtil.err("Camera output best resolution(" + width + "," + height + ")");
            }
        }
        return bestSize;
    }

    // 选择合适的分辨率
    private Size findBestPreviewResolution() {
        Camera.Parameters cameraParameters = mCamera.getParameters();
        List<Size> supportedPreviewResolutions = cameraParameters.getSupportedPreviewSizes();
        Size defaultSize = cameraParameters.getPreviewSize();
        if (supportedPreviewResolutions == null || supportedPreviewResolutions.isEmpty())
            return defaultSize; // 无法读取分辨率时，取默认值

        int previewWidth = surfaceView.getWidth();
        int previewHeight = surfaceView.getHeight();
        if (previewWidth == 0 || previewHeight == 0) {
            return defaultSize; // preview还没layout时，直接取默认值
        }
        double previewRation = (double) previewWidth / (double) previewHeight;

        // 排序
        List<Size> sortedSupportedPreviewResolutions = new ArrayList<Size>(
                supportedPreviewResolutions);
        Collections.sort(sortedSupportedPreviewResolutions, new Comparator<Size>() {
            @Override
            public int compare(Camera.Size a, Camera.Size b) {
                int aPixels = a.height * a.width;
                int bPixels = b.height * b.width;
                if (aPixels > bPixels) {
                    return 1;
                }
                if (aPixels < bPixels) {
                    return -1;
                }
                return 0;
            }
        });

        // The smallest size is the starting candidate and its distortion is the bar the others
        // must beat.
        Size bestSize = sortedSupportedPreviewResolutions.get(0);
        int width = bestSize.width;
        int height = bestSize.height;
        boolean isCandidateLandscape = width > height;
        int maybeFlippedWidth = isCandidateLandscape ? height : width;
        int maybeFlippedHeight = isCandidateLandscape ? width : height;
        double distortion = Math.abs(maybeFlippedWidth / (double) maybeFlippedHeight
                - previewRation);
        for (int i = 1; i < sortedSupportedPreviewResolutions.size(); i++) {
            Size size = sortedSupportedPreviewResolutions.get(i);
            width = size.width;
            height = size.height;

            if (width * height <= AgaoConfig.SuitPixels) {
                isCandidateLandscape = width > height;
                maybeFlippedWidth = isCandidateLandscape ? height : width;
                maybeFlippedHeight = isCandidateLandscape ? width : height;
                double aspectRatio = maybeFlippedWidth / (double) maybeFlippedHeight;
                double newDistortion = Math.abs(aspectRatio - previewRation);
                // A strict comparison keeps the smaller size on ties. Example: a 1080x1920 surface
                // gives 0.5625; 640x480 scores |0.75 - 0.5625| = 0.1875, 1280x720 scores 0, so
                // 1280x720 wins.
                if (newDistortion < distortion) {
                    bestSize = size;
                    distortion = newDistortion;
                }
            }
        }

        return bestSize;
    }

    /**
     * Every touch-down anywhere on the screen triggers a focus, and the default handling result is
     * returned unchanged.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            focusOnTouch(event);
        }

        return ret;
    }

    /**
     * Bounds x to min..max, testing max first.
     */
    private int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    /**
     * Both getters need an open camera; with mCamera null they throw NullPointerException.
     */
    public List<Camera.Size> getResolutionList() {
        return mCamera.getParameters().getSupportedPreviewSizes();
    }

    public Camera.Size getResolution() {
        Camera.Parameters params = mCamera.getParameters();
        return params.getPreviewSize();
    }

    /**
     * The touch position is not used; the whole frame is refocused, and a null mCamera also ends
     * in the catch.
     */
    public void focusOnTouch(MotionEvent event) {
        try {
            mCamera.autoFocus(new Camera.AutoFocusCallback() {

                @Override
                public void onAutoFocus(boolean result, Camera camera) {
                }
            });
        } catch (Exception e) {
            // if fail autoFocus,ignore..
        }
    }

    class ScreenOrientationEventListener extends OrientationEventListener {

        public ScreenOrientationEventListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int newOrientation) {
        }

    }

    /**
     * Decodes and saves the JPEG off the UI thread, producing the saved file's path or null on
     * failure.
     */
    private class SavePicTask extends WaitingTask<String> {

        byte[] data;

        public SavePicTask(Context context, byte[] data) {
            super(context);
            this.data = data;
        }

        @SuppressLint("SimpleDateFormat")
        @Override
        protected String doInBackground(Integer... arg0) {
            String path = null;

            BitmapFactory.Options opt = new BitmapFactory.Options();

            try {
                // Decodes the full-resolution image with default options, which is why
                // OutOfMemoryError is caught below.
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
                // Rounds to the nearest quarter turn, maps 360 to 0, then adds 90, so an
                // orientation of 0 yields 90.
                int degree = (orientation + 45) / 90 * 90;
                if (degree == 360) {
                    degree = 0;
                }
                degree = degree + 90; // 直立时为90°

                File file = AgaoConfig.outFileDir(CameraActivity.this);
                // kk prints hours 1 to 24, so midnight shows as 24; two shots in the same second
                // get the same file name.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd kk.mm.ss");//设置日期格式
                String sdt = df.format(new Date(System.currentTimeMillis()));
                File picFile = new File(file, sdt + ".jpg");
                // The path is returned only if saveToLibrary reports success; the bitmap is
                // recycled either way.
                boolean ok = BitmapUtil.saveToLibrary(CameraActivity.this, bitmap, picFile.getAbsolutePath());
                bitmap.recycle();
                if (ok)
                    path = picFile.getAbsolutePath();
            } catch (OutOfMemoryError e) {
            }
            return path;
        }

        @Override
        protected void onPostExecute(String path) {
            super.onPostExecute(path);
            if (path != null) {
                Intent data = new Intent();
                data.putExtra(EXTRA_RESULT, path);
                setResult(RESULT_OK, data);
                finish();
            } else
                WsUtil.toastUser(CameraActivity.this, "内存或磁盘空间不足，请重试");
        }
    }

    /**
     * Receives the JPEG bytes; stopping the preview keeps the captured frame on screen while
     * SavePicTask saves it, and empty data only shows a failure toast.
     */
    private class PictureListener implements PictureCallback {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            if (data != null && data.length != 0) {

                camera.stopPreview();
                new SavePicTask(CameraActivity.this, data).execute();
            } else {
                WsUtil.toastUser(CameraActivity.this, "拍照失败，请重试！");
            }
        }
    }

    /**
     * Ties the camera to the surface: created opens it, changed starts focusing, destroyed
     * releases it.
     */
    private class SurfaceHolderCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            initAutoFocus();
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Tries the back camera first and falls back to the front camera if the back one could
            // not be opened, for example when its id is -1.
            mCurrentCameraId = mCameraHelper.getBackCameraId();
            setUpCamera();
            if (mCamera == null) {
                mCurrentCameraId = mCameraHelper.getFrontCameraId();
                setUpCamera();
            }

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Runs when the surface goes away, such as when the activity leaves the screen, so the
            // camera is freed for other apps.
            releaseCamera();
        }

    }

}
