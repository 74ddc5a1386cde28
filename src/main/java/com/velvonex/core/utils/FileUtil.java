/*
 * Writes and reads whole text files as UTF-8, logging instead of throwing on I/O errors.
 */
package com.velvonex.core.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil {
    public static void saveInfoInFile(String path, String content) {
        try {
            // Replaces any existing content, and a missing parent folder fails and is only logged.
            Files.write(new File(path).toPath(), content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LogUtil.e("saveInfoInFile " + e);
        }
    }

    public static String readSaveFileStr(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtil.d("readSaveFileStr " + e);
            // A missing or unreadable file reads as empty text.
            return "";
        }
    }
}
