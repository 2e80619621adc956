/*
 * Mutable holder for a file, its output stream and received length.
 */
package com.syrerix.webrtc;

import java.io.File;
import java.io.FileOutputStream;

public class NaxMediaFile {
    public File file;
    public FileOutputStream fos;
    public long fileReceiveLength;
}
