package com.privevia.selfclse.timing;

import org.springframework.util.FileSystemUtils;
import stubs.FtpStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** The FTP stand-in for tests: started once per JVM on its default port (user clse/clse as configured). */
public final class FtpTestServer {
    private static final Path ROOT = Paths.get("/tmp/selfclse-test/ftp");
    private static boolean started;

    private FtpTestServer() {
    }

    /** Starts the server if needed and returns the FTP folder dir, emptied. */
    public static synchronized Path emptyFolder(String dir) throws Exception {
        if (!started) {
            FtpStub.start(FtpStub.PORT, ROOT, "clse", "clse");
            started = true;
        }
        Path folder = ROOT.resolve(dir);
        FileSystemUtils.deleteRecursively(folder);
        return Files.createDirectories(folder);
    }
}
