/* Stand-in for CameraX (androidx.camera), which no registry serves: the members ScanActivity calls. */
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy extends AutoCloseable {
    Image getImage();

    ImageInfo getImageInfo();

    @Override
    void close();
}
