/*
 * Serves find and monitor from a local properties file, ignoring the request's accessToken and
 * env, which the real admin checks.
 */
package stubs;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stands in for the XXL-CONF admin (xxl.conf.admin.address) as xxl-conf-core 1.6.1's client calls it: POST JSON
 * {"accessToken","env","keys":[..]} to /conf/find answers {"code":200,"data":{key:value}} for the asked keys found in
 * the properties file (read on each call); /conf/monitor is held 30 s, then {"code":200}.
 */
public class XxlConfAdminStub extends HttpStub {
    public static final int PORT = 18083;
    private final Path propertiesFile;

    XxlConfAdminStub(Path propertiesFile) {
        this.propertiesFile = propertiesFile;
    }

    public static XxlConfAdminStub start(int port, Path propertiesFile) throws IOException {
        return new XxlConfAdminStub(propertiesFile).listen(port);
    }

    public static void main(String[] args) throws IOException {
        start(PORT, Paths.get(args[0]));
    }

    @Override
    void serve(HttpExchange ex, byte[] request) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/conf/monitor")) {
            try {
                // Always waits the full 30 s; the real admin answers early when a key changes.
                Thread.sleep(30_000);
            } catch (InterruptedException stopped) {
                return;
            }
            reply(ex, 200, "{\"code\":200}");
        } else if (path.equals("/conf/find")) {
            Properties conf = new Properties();
            try (Reader r = Files.newBufferedReader(propertiesFile, StandardCharsets.UTF_8)) {
                conf.load(r);
            }
            Map<String, Object> data = new LinkedHashMap<>();
            for (Object key : JSON.parseObject(new String(request, StandardCharsets.UTF_8)).getJSONArray("keys")) {
                if (conf.containsKey(key)) {
                    data.put((String) key, conf.get(key));
                }
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("code", 200);
            answer.put("data", data);
            reply(ex, 200, JSON.toJSONString(answer));
        } else {
            reply(ex, 404, "{\"code\":404}");
        }
    }
}
