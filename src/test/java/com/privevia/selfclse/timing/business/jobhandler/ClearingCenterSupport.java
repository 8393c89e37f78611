package com.privevia.selfclse.timing.business.jobhandler;

import com.privevia.selfclse.timing.TestStubs;
import com.privevia.selfclse.timing.business.utils.FileUtil;
import org.springframework.util.StreamUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** The clearing-center stand-in, started once per JVM on its default port, and file helpers of its tests. */
final class ClearingCenterSupport {
    static final Path DIR = TestStubs.CLEARING;
    static final Path RECEIVED = DIR.resolve("received");

    /** Starts the stand-in if needed and empties its folder and the given working folders. */
    static void reset(String... workDirs) throws IOException {
        TestStubs.clearingCenter();
        FileUtil.deleteFile(DIR.toString());
        Files.createDirectories(RECEIVED);
        for (String dir : workDirs) {
            FileUtil.deleteFile(dir);
            Files.createDirectories(Paths.get(dir));
        }
    }

    /** Puts a file the stand-in serves for a download: DIR/folder/name. */
    static void serve(String folder, String name, String content) throws IOException {
        Files.createDirectories(DIR.resolve(folder));
        Files.write(DIR.resolve(folder).resolve(name), content.getBytes(StandardCharsets.UTF_8));
    }

    static Set<String> names(Path dir) {
        String[] names = dir.toFile().list();
        return new TreeSet<>(names == null ? Collections.emptyList() : Arrays.asList(names));
    }

    /** Entry name to UTF-8 content. */
    static Map<String, String> unzip(Path zip) throws IOException {
        Map<String, String> entries = new TreeMap<>();
        try (ZipFile file = new ZipFile(zip.toFile())) {
            for (ZipEntry e : Collections.list(file.entries())) {
                byte[] bytes = new byte[0];
                if (!e.isDirectory()) {
                    bytes = StreamUtils.copyToByteArray(file.getInputStream(e));
                }
                entries.put(e.getName(), new String(bytes, StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }
}
