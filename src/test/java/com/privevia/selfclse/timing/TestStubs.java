package com.privevia.selfclse.timing;

import stubs.ClearingCenterStub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Stand-ins shared by the test classes: each started once per JVM on its default port and never stopped. */
public final class TestStubs {
    public static final Path CLEARING = Paths.get("/tmp/selfclse-test/clearing");
    private static ClearingCenterStub clearing;

    private TestStubs() {
    }

    /** Starts the clearing-center stand-in on its data folder (created if missing) and returns that folder. */
    public static synchronized Path clearingCenter() throws IOException {
        if (clearing == null) {
            clearing = ClearingCenterStub.start(ClearingCenterStub.PORT, Files.createDirectories(CLEARING));
        }
        return CLEARING;
    }
}
