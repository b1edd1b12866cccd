/*
 * Single-method callback through which an implementer receives a File to upload.
 */
package com.drarilio.adas;

import java.io.File;

public interface FileUploadCallback {
    void uploadFile(File file);
}
