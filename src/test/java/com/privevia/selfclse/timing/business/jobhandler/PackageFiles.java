package com.privevia.selfclse.timing.business.jobhandler;

import com.privevia.selfclse.timing.business.utils.DateUtil;
import com.privevia.selfclse.timing.business.utils.FileUtil;
import stubs.XxlConfAdminStub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Map;

/** Test helpers of the package jobs: zip contents, days, and the XXL-CONF stand-in (started once per JVM). */
final class PackageFiles {
    static final String MCHID = "1900000109";
    private static XxlConfAdminStub xxlConf;

    private PackageFiles() {
    }

    /** Entry name to content of the zip. */
    static Map<String, String> entries(String zip) throws Exception {
        return ClearingCenterSupport.unzip(Paths.get(zip));
    }

    /** An empty jsonZipDir. */
    static void emptyDir(String dir) {
        FileUtil.deleteFile(dir);
        new File(dir).mkdirs();
    }

    /** yyyyMMdd of n days before today. */
    static String daysAgo(int n) {
        return DateUtil.format(DateUtil.addDay(new Date(), -n, (short) 2), DateUtil.FORMAT_YYYYMMDD);
    }

    /** Starts the XXL-CONF stand-in answering the merchant id, before any job reads it. */
    static synchronized void startXxlConf() throws Exception {
        if (xxlConf == null) {
            Path conf = Paths.get("/tmp/selfclse-test/xxl-conf/conf.properties");
            Files.createDirectories(conf.getParent());
            Files.write(conf, ("hljapp.zswx.mchid=" + MCHID + "\n").getBytes(StandardCharsets.UTF_8));
            xxlConf = XxlConfAdminStub.start(XxlConfAdminStub.PORT, conf);
        }
    }
}
