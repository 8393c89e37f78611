package stubs;

import cn.hutool.http.HttpUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the user/OBU information service (clse.slef.url): form POST sysCode, token, fileType, version.
 * Answers {"count":n,"data":[..]} from the JSON array in <dataDir>/<fileType>/<version>.json (count 0 when absent).
 * A sysCode/token pair not in the configured list gets HTTP 401 {"msg":..} without "count", which the job treats
 * as no data for that pair.
 */
public class SelfServiceStub extends HttpStub {
    public static final int PORT = 18081;
    private final Path dataDir;
    private final Map<String, String> tokens = new HashMap<>();

    SelfServiceStub(Path dataDir, String sysCodeTokens) {
        this.dataDir = dataDir;
        for (String pair : sysCodeTokens.split(",")) {
            tokens.put(pair.split(":")[0], pair.split(":")[1]);
        }
    }

    /** sysCodeTokens: "sysCode:token,..." as in clse.slef.sysCode.token */
    public static SelfServiceStub start(int port, Path dataDir, String sysCodeTokens) throws IOException {
        return new SelfServiceStub(dataDir, sysCodeTokens).listen(port);
    }

    public static void main(String[] args) throws IOException {
        start(PORT, Paths.get(args[0]), args[1]);
    }

    @Override
    void serve(HttpExchange ex, byte[] request) throws Exception {
        Map<String, String> form = HttpUtil.decodeParamMap(new String(request, StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        String token = form.get("token");
        if (token == null || !token.equals(tokens.get(form.get("sysCode")))) {
            reply(ex, 401, "{\"msg\":\"invalid sysCode or token\"}");
            return;
        }
        Path file = dataDir.resolve(form.get("fileType")).resolve(form.get("version") + ".json");
        JSONArray data = Files.exists(file)
                ? JSON.parseArray(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)) : new JSONArray();
        JSONObject answer = new JSONObject(true);
        answer.put("count", data.size());
        answer.put("data", data);
        reply(ex, 200, answer.toJSONString());
    }
}
