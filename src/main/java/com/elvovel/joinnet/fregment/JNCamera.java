/*
 * Static helpers over the deprecated android.hardware.Camera API. They open a camera, logging any
 * failure and returning null. They find front or back cameras by reading CameraInfo for every id,
 * and report a camera's facing and sensor orientation. They also snap a requested zoom factor to
 * the nearest ratio the camera supports.
 */
package com.elvovel.joinnet.fregment;

import android.hardware.Camera;

import com.elvovel.joinnet.JNUI.JNLog;

import java.util.List;

public class JNCamera {
	public final static int CAMERA_FACING_BACK = 0;
	public final static int CAMERA_FACING_FRONT = 1;
	
    public static Camera Open(int iCameraId) {
    	Camera camera = null;
		try {
       		camera = Camera.open(iCameraId);
		} catch (RuntimeException e) {
			JNLog.ReportException(e, "JNCamera::Open()");
			camera = null;
		}
    	return camera;
    }
	
	public static int GetNumberOfCameras() {
        return Camera.getNumberOfCameras();
	}

	/**
	 * Returns the lowest id whose facing matches, or -1 if none does.
	 */
	@SuppressWarnings("deprecation")
	public static int GetCameraId(boolean bFrontCamera) {
	    int iCameras = Camera.getNumberOfCameras();
	    Camera.CameraInfo ci = new Camera.CameraInfo(); 
	    for (int i = 0; i < iCameras; i++) {
	    	Camera.getCameraInfo(i, ci);
	    	if (bFrontCamera) {
	    		if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
	    			return i;
	    	} else {
	    		if (ci.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
	    			return i;
	    	}
	    }
	    return -1;
	}
	
	/**
	 * Slot 0 reports a front camera and slot 1 a back camera, so the array needs two slots.
	 */
	@SuppressWarnings("deprecation")
	public static void FrontBackCameraSupported(boolean[] bFrontBack) {
	    bFrontBack[0] = false;
	    bFrontBack[1] = false;
	    int iCameras = Camera.getNumberOfCameras();
	    for (int i = 0; i < iCameras; i++) {
		    Camera.CameraInfo ci = new Camera.CameraInfo(); 
	    	Camera.getCameraInfo(i, ci);
	    	if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	    		bFrontBack[0] = true;
	    	} else if (ci.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
	    		bFrontBack[1] = true;
	    	}
	    }
	}
	
	@SuppressWarnings("deprecation")
	public static int GetCameraFacing(int iCameraId, int[] iOrientation) {
	    Camera.CameraInfo ci = new Camera.CameraInfo();
	    Camera.getCameraInfo(iCameraId, ci);
	    if (iOrientation != null)
	    	iOrientation[0] = ci.orientation;
	    return ci.facing;
	}
	
	/**
	 * Returns the zoom factor actually applied, or 1 when there is no camera, no zoom support or
	 * no ratio list.
	 */
	@SuppressWarnings("deprecation")
	public static float SetZoom(Camera camera, float fZoom) {
		float fZoomResult = 1f;
		if (camera != null) {
			Camera.Parameters cp = camera.getParameters();
			if (cp.isZoomSupported()) {
				List<Integer> zr = cp.getZoomRatios();
				if (zr != null) {
					int iZrSize = zr.size();
				    // Supported ratios are in hundredths, so the request is scaled the same way;
				    // 1.234 becomes 123.
				    int iZoom = (int)(fZoom * 100f + 0.5f);		// 1.0 = x1, 1.8 = x1.8
				    int iZoomIndex = 0;
				    if (iZoom < zr.get(iZrSize - 1)) {
				    	int iZoomL = zr.get(iZrSize - 1), iZoomH;
				    	// Walks adjacent ratio pairs from the top and takes the nearer end, with a
				    	// tie going to the upper one. With ratios 100,150,200 and a request of
				    	// 1.7, 170 falls in 150..200, and 340 < 350, so the result is index 1
				    	// (1.5x). A request below the smallest ratio matches no pair and keeps
				    	// index 0.
				    	for (int i = zr.size() - 1; i > 0; i--) {
				    		iZoomH = iZoomL;
				    		iZoomL = zr.get(i - 1);
				    		if ((iZoom <= iZoomH) && (iZoom >= iZoomL)) {
				    			if (iZoom * 2 < (iZoomH + iZoomL)) {
				    				iZoomIndex = i - 1;
				    				break;
				    			} else {
				    				iZoomIndex = i;
				    				break;
				    			}
				    		}
				    	}
				    } else {
				    	iZoomIndex = iZrSize - 1;
				    }
				    if (iZoomIndex != cp.getZoom()) {
				    	cp.setZoom(iZoomIndex);
				    	camera.setParameters(cp);
				    }
				    fZoomResult = (float)zr.get(iZoomIndex) / 100f;
				}
			}
		}
		return fZoomResult;
	}
}
