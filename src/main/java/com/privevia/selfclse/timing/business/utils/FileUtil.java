package com.privevia.selfclse.timing.business.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang.StringUtils;

/**
 * Local file helpers of the job handlers (not hutool's FileUtil).
 */
public final class FileUtil {

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private FileUtil() {
    }

    /** Deletes a file or a folder tree; does nothing for a blank or missing path and never throws. */
    public static void deleteFile(String path) {
        if (StringUtils.isBlank(path)) {
            return;
        }
        try {
            delete(new File(path));
        } catch (Exception e) {
            // nothing to do: callers use this in finally blocks
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Creates the file (empty) and its missing parent folders. */
    public static boolean createFile(File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        return file.createNewFile();
    }

    /** Writes content in UTF-8 (appending or overwriting) and ends it with a line separator. */
    public static void contentToTxt(String filePath, String content, boolean append) throws IOException {
        if (!content.isEmpty() && !content.endsWith("\n")) {
            content += LINE_SEPARATOR;
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(filePath, append), StandardCharsets.UTF_8)) {
            writer.write(content);
        }
    }

    /** Number of lines of the text file, header included. */
    public static long getRecodeNum(String filePath, String encoding) throws IOException {
        try (LineNumberReader reader = new LineNumberReader(new InputStreamReader(new FileInputStream(filePath), encoding))) {
            while (reader.readLine() != null) {
                // count only
            }
            return reader.getLineNumber();
        }
    }

    /** Overwrites the file with content in the given charset. */
    public static void writeContentToFile(String content, String filePath, String encoding) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(filePath), encoding)) {
            writer.write(content);
        }
    }
}
