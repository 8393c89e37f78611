package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import org.apache.commons.lang.StringUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stands in for the second-issuer customer system (clse.customer.url): POST JSON
 * {"header":{"serviceCode":"3027"},"body":{..}} answers {"header":{"code":"200","description":..},"body":{"bodyList":[..]}}
 * with the card records of the JSON array file whose lastModifyTime (else createTime, both yyyy-MM-dd'T'HH:mm:ss)
 * lies in [startTime, endTime], or whose vehiclePlate and vehiclePlateColor match. An unknown serviceCode or a body
 * with neither gets code "400" and no body.
 */
public class CustomerStub extends HttpStub {
    public static final int PORT = 18082;
    private final Path cardsJson;

    CustomerStub(Path cardsJson) {
        this.cardsJson = cardsJson;
    }

    public static CustomerStub start(int port, Path cardsJson) throws IOException {
        return new CustomerStub(cardsJson).listen(port);
    }

    public static void main(String[] args) throws IOException {
        start(PORT, Paths.get(args[0]));
    }

    @Override
    void serve(HttpExchange ex, byte[] request) throws Exception {
        JSONObject req = JSON.parseObject(new String(request, StandardCharsets.UTF_8));
        JSONObject q = req.getJSONObject("body");
        String plate = q == null ? null : q.getString("vehiclePlate");
        String start = q == null ? null : q.getString("startTime");
        JSONObject answer = new JSONObject(true);
        JSONObject header = new JSONObject(true);
        answer.put("header", header);
        if (!"3027".equals(req.getJSONObject("header").getString("serviceCode")) || plate == null && start == null) {
            header.put("code", "400");
            header.put("description", "unknown serviceCode or no startTime/endTime or vehiclePlate/vehiclePlateColor");
            reply(ex, 200, answer.toJSONString());
            return;
        }
        JSONArray hits = new JSONArray();
        for (Object o : JSON.parseArray(new String(Files.readAllBytes(cardsJson), StandardCharsets.UTF_8))) {
            JSONObject card = (JSONObject) o;
            String time = StringUtils.defaultIfBlank(card.getString("lastModifyTime"), card.getString("createTime"));
            if (plate != null ? plate.equals(card.getString("vehiclePlate"))
                    && q.getString("vehiclePlateColor").equals(card.getString("vehiclePlateColor"))
                    : time.compareTo(start) >= 0 && time.compareTo(q.getString("endTime")) <= 0) {
                hits.add(card);
            }
        }
        header.put("code", "200");
        header.put("description", "success");
        answer.put("body", new JSONObject().fluentPut("bodyList", hits));
        reply(ex, 200, answer.toJSONString());
    }
}
