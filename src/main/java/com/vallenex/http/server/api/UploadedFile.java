/*
 * Describes one uploaded file: its form field name, client-supplied filename and content type,
 * plus the file that holds its bytes, whose size is read once at construction.
 */
package com.vallenex.http.server.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

/**
 * 上传文件的元信息与临时文件引用。
 */
public final class UploadedFile {
    private final String fieldName;
    private final String originalFilename;
    private final String contentType;
    private final long size;
    private final File file;

    public UploadedFile(String fieldName, String originalFilename, String contentType, File file) {
        this.fieldName = Objects.requireNonNull(fieldName, "fieldName");
        this.originalFilename = originalFilename;
        this.contentType = contentType;
        this.file = Objects.requireNonNull(file, "file");
        // Captured once, so later writes to the file don't change it; a missing file reads as 0,
        // making isEmpty true.
        this.size = file.length();
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getOriginalFilename() {
        return originalFilename;
    }

    public String getContentType() {
        return contentType;
    }

    public long getSize() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public File getFile() {
        return file;
    }

    public InputStream getInputStream() throws IOException {
        // Each call opens a new stream, which the caller must close.
        return new FileInputStream(file);
    }
}
