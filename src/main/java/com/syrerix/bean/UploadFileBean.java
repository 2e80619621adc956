/*
 * Wraps a single File reference in a Serializable object, and the class declares nothing else.
 */
package com.syrerix.bean;

import java.io.File;
import java.io.Serializable;

public class UploadFileBean implements Serializable {


    private File file;
}
