package stubs;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Launcher of all HTTP/FTP stand-ins on their default ports, with folders under dataDir: clearing/ (clearing center),
 * ftp/ (FTP root), self/ (user/OBU service), customer/cards.json (customer system), xxl-conf/conf.properties
 * (XXL-CONF admin). FTP user/password and the sysCode:token list come from application.properties on the class path.
 */
public class Stubs {
    public static void main(String[] args) throws Exception {
        Path dir = Paths.get(args[0]);
        Properties app = new Properties();
        app.load(Stubs.class.getResourceAsStream("/application.properties"));
        ClearingCenterStub.start(ClearingCenterStub.PORT, dir.resolve("clearing"));
        FtpStub.start(FtpStub.PORT, dir.resolve("ftp"), app.getProperty("clse.ftp.user"), app.getProperty("clse.ftp.password"));
        SelfServiceStub.start(SelfServiceStub.PORT, dir.resolve("self"), app.getProperty("clse.slef.sysCode.token"));
        CustomerStub.start(CustomerStub.PORT, dir.resolve("customer/cards.json"));
        XxlConfAdminStub.start(XxlConfAdminStub.PORT, dir.resolve("xxl-conf/conf.properties"));
    }
}
