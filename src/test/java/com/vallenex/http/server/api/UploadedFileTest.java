/*
 * Checks that UploadedFile reports size and emptiness from the file on disk and that
 * getInputStream can be called repeatedly. JUnit's TempDir gives each test its own directory, so
 * files never collide between tests.
 */
package com.vallenex.http.server.api;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 上传文件描述与内容读取的测试。
 */
class UploadedFileTest {
    @Test
    void describesTheFileAndOpensAFreshStreamOnEachCall(@TempDir Path dir) throws IOException {
        // "hello" is 5 bytes in UTF-8, which is the size the next assertion expects.
        File file = Files.write(dir.resolve("a.txt"), "hello".getBytes(StandardCharsets.UTF_8)).toFile();
        UploadedFile upload = new UploadedFile("avatar", "a.txt", "text/plain", file);
        assertEquals(5, upload.getSize());
        assertFalse(upload.isEmpty());
        assertEquals("hello", read(upload));
        // read closes each stream it opens, so this second read only passes if a new stream starts
        // again at the beginning.
        assertEquals("hello", read(upload));
    }

    @Test
    void anEmptyFileIsEmpty(@TempDir Path dir) throws IOException {
        File file = Files.createFile(dir.resolve("empty")).toFile();
        // The file name and content type may be null here; emptiness depends only on the
        // zero-length file.
        assertTrue(new UploadedFile("avatar", null, null, file).isEmpty());
    }

    /**
     * Reads just the first line and closes the stream it opened when the try block ends.
     */
    private static String read(UploadedFile upload) throws IOException {
        try (InputStream in = upload.getInputStream()) {
            return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).readLine();
        }
    }
}
