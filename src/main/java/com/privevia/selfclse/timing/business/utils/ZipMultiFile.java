package com.privevia.selfclse.timing.business.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zip helpers for the clearing files.
 */
public final class ZipMultiFile {

    private ZipMultiFile() {
    }

    /** Writes the bytes to filePath (overwriting) and returns filePath. */
    public static String convertFile(byte[] bytes, String filePath) throws IOException {
        Files.write(new File(filePath).toPath(), bytes);
        return filePath;
    }

    /**
     * Extracts the zip into destDir, by default the folder beside the zip named after its file name up to the first dot
     * (&lt;dir&gt;/&lt;zipBaseName&gt;/), and returns the extracted files.
     */
    public static List<File> unzip(File zipFile, String destDir) throws IOException {
        if (destDir == null) {
            String name = zipFile.getName();
            int dot = name.indexOf('.');
            destDir = new File(zipFile.getAbsoluteFile().getParentFile(), dot < 0 ? name : name.substring(0, dot)).getPath();
        }
        File dest = new File(destDir).getCanonicalFile();
        List<File> files = new ArrayList<>();
        try (ZipFile zip = new ZipFile(zipFile)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                File out = new File(dest, entry.getName()).getCanonicalFile();
                if (!out.toPath().startsWith(dest.toPath())) {
                    throw new IOException("zip entry outside target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                files.add(out);
            }
        }
        return files;
    }

    /** Zips srcDir + name for each name into zipFile, each entry at the zip root. */
    public static void zipFiles(String[] fileNames, File zipFile, String srcDir) throws IOException {
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (String name : fileNames) {
                addEntry(zos, name, new File(srcDir + name));
            }
        }
    }

    /** Zips the files of the folder sourceDir into zipFilePath as entries folderName/&lt;file&gt;. */
    public static void fileToZip(String sourceDir, String folderName, String zipFilePath) throws IOException {
        File[] files = new File(sourceDir).listFiles();
        if (files == null) {
            throw new IOException("not a folder: " + sourceDir);
        }
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFilePath))) {
            zos.putNextEntry(new ZipEntry(folderName + "/"));
            zos.closeEntry();
            for (File file : files) {
                if (file.isFile()) {
                    addEntry(zos, folderName + "/" + file.getName(), file);
                }
            }
        }
    }

    private static void addEntry(ZipOutputStream zos, String entryName, File file) throws IOException {
        zos.putNextEntry(new ZipEntry(entryName));
        Files.copy(file.toPath(), zos);
        zos.closeEntry();
    }
}
