package com.privevia.selfclse.timing.business.jobhandler;

import stubs.CustomerStub;
import stubs.SelfServiceStub;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Starts the customer and user/OBU stand-ins once per JVM on their default ports, on files under /tmp/selfclse-test. */
final class SyncStubs {
    static final Path CARDS = Paths.get("/tmp/selfclse-test/customer/cards.json");
    static final Path SELF = Paths.get("/tmp/selfclse-test/self");
    private static boolean started;

    static synchronized void start() throws IOException {
        if (!started) {
            CustomerStub.start(CustomerStub.PORT, CARDS);
            SelfServiceStub.start(SelfServiceStub.PORT, SELF, "S1:T1,S2:T2");
            started = true;
        }
    }
}
