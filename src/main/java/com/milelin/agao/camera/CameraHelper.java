/*
 * Wraps the legacy android.hardware.Camera API with fallbacks for devices before API 9, where only
 * one back camera at id 0 is assumed. Front and back ids are found by scanning the per-id
 * CameraInfo, and -1 means no such camera. getCameraInfo feeds two rotation calculations: the
 * preview display orientation, set on the camera, and the JPEG rotation, written into its
 * parameters.
 */
package com.milelin.agao.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.view.Surface;

public class CameraHelper {
    /**
     * Plain copy of a camera's facing and sensor orientation, also filled in before API 9, where
     * the platform class is unavailable.
     */
    public class CameraInfo {
        public int facing;
        public int orientation;
    }

    private Context mContext;

    public CameraHelper(Context context) {
        mContext = context;
    }

    /**
     * 0 without the camera system feature, 1 before API 9, otherwise the platform count.
     */
    public int getNumberOfCameras() {
        int rst = 0;

        if (hasCameraSupport()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                rst = Camera.getNumberOfCameras();
            } else
                rst = 1;
        }

        return rst;
    }

    /**
     * Before API 9 id 0 goes through the no-argument open, which opens the first back-facing
     * camera. Otherwise ids need an index below the camera count, else null is returned.
     */
    public Camera openCamera(int id) {
        if (id == 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
            return Camera.open();
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && id >= 0 && id < getNumberOfCameras())
            return Camera.open(id);
        else
            return null;
    }

    public Camera openCamera() {
        return openCamera(0);
    }

    public Camera openFrontCamera() {
        return openCamera(getFrontCameraId());
    }

    public Camera openBackCamera() {
        return openCamera(getBackCameraId());
    }

    /**
     * -1 when there is no camera feature, before API 9, or when no camera faces front.
     */
    public int getFrontCameraId() {
        int rst = -1;
        if (hasCameraSupport()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                rst = getCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
            } else
                rst = -1;
        }
        return rst;
    }

    /**
     * -1 without the camera feature, 0 before API 9, otherwise the first back-facing id or -1 if
     * none.
     */
    public int getBackCameraId() {
        int rst = 0;
        if (hasCameraSupport()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                rst = getCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
            } else
                rst = 0;
        } else
            rst = -1;

        return rst;
    }

    private boolean hasCameraSupport() {
        PackageManager pm = mContext.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Returns the lowest id with the requested facing.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private int getCameraId(int facing) {
        int numberOfCameras = getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < numberOfCameras; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        return -1;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public CameraInfo getCameraInfo(int cameraId) {
        CameraInfo cameraInfo = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            if (cameraId >= 0 && cameraId < getNumberOfCameras()) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, info);
                cameraInfo = new CameraInfo();
                cameraInfo.facing = info.facing;
                cameraInfo.orientation = info.orientation;
            }
        } else {
            if (cameraId == 0) {
                cameraInfo = new CameraInfo();
                cameraInfo.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
                cameraInfo.orientation = 90;
            }
        }
        return cameraInfo;
    }

    /**
     * Any rotation value outside the four constants gives 0.
     */
    public int getDisplayRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
        case Surface.ROTATION_0:
            degrees = 0;
            break;
        case Surface.ROTATION_90:
            degrees = 90;
            break;
        case Surface.ROTATION_180:
            degrees = 180;
            break;
        case Surface.ROTATION_270:
            degrees = 270;
            break;
        }
        return degrees;
    }

    /**
     * Back camera with sensor 90 and display rotation 270: (90 - 270 + 360) % 360 = 180. Front
     * sensor 270 at rotation 90: (270 + 90) % 360 = 0, mirrored to (360 - 0) % 360 = 0. An unknown
     * camera gives 0.
     */
    public int getCameraDisplayOrientation(Activity activity, int cameraId) {
        int degrees = getDisplayRotation(activity);
        int result = 0;
        CameraInfo info = getCameraInfo(cameraId);
        if (info != null) {
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360; // compensate the mirror
            } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                result = (info.orientation - degrees + 360) % 360;
            }
        }
        return result;
    }

    public void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        int result = getCameraDisplayOrientation(activity, cameraId);
        camera.setDisplayOrientation(result);
    }

    /**
     * Back sensor 90 with device orientation 90 gives 180; front sensor 270 with orientation 90
     * gives (270 - 90 + 360) % 360 = 180. Without camera info it falls back to (orientation + 90)
     * % 360.
     */
    public int getRotationOrientation(int cameraId, int orientation) {
        int result = (orientation + 90) % 360;
        CameraInfo info = getCameraInfo(cameraId);
        if (info != null) {
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation - orientation + 360) % 360;
            } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                result = (info.orientation + orientation) % 360;
            }
        }
        return result;
    }

    /**
     * Sets the rotation the camera applies to captured JPEGs; a rejected parameter set is ignored.
     */
    public void setRotationOrientation(int cameraId, Camera camera, int orientation) {
        int rotation = getRotationOrientation(cameraId, orientation);

        Camera.Parameters parameters = camera.getParameters();
        parameters.setRotation(rotation);
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
        }
    }
}
