/* Stand-in for CameraX (androidx.camera), which no registry serves: the members ScanActivity calls. */
package androidx.camera.camera2.interop;

import android.hardware.camera2.CameraCharacteristics;

import androidx.camera.core.CameraInfo;

/** The stand-in camera has a torch and reports no other characteristic. */
public final class Camera2CameraInfo {
    private Camera2CameraInfo() {
    }

    public static Camera2CameraInfo from(CameraInfo info) {
        return new Camera2CameraInfo();
    }

    @SuppressWarnings("unchecked")
    public <T> T getCameraCharacteristic(CameraCharacteristics.Key<T> key) {
        return CameraCharacteristics.FLASH_INFO_AVAILABLE.equals(key) ? (T) Boolean.TRUE : null;
    }
}
