/* Stand-in for CameraX (androidx.camera), which no registry serves: the members ScanActivity calls. */
package androidx.camera.camera2.interop;

public @interface ExperimentalCamera2Interop {
}
