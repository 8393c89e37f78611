package stubs;

import cn.hutool.core.util.ZipUtil;
import cn.hutool.crypto.digest.DigestUtil;
import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import org.apache.commons.lang.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the clearing center's HTTP file API (clse.bankapi.*, clse.refundapi.*): POST multipart part "file",
 * header Authorization (blank: 401). Download of <P>_REQ_<org>_<v>.json zips <dataDir>/<P>_RES_<org>_<v>/ into
 * <P>_RES_<org>_<v>_DATA.zip (no such folder: 711); upload stores the file in <dataDir>/received/ and answers the
 * JSON receipt <base name>_RES.json. Replies carry Content-Disposition filename and binfileMd5 (MD5 hex of the body).
 */
public class ClearingCenterStub extends HttpStub {
    public static final int PORT = 18080;
    private final Path dataDir;

    ClearingCenterStub(Path dataDir) {
        this.dataDir = dataDir;
    }

    public static ClearingCenterStub start(int port, Path dataDir) throws IOException {
        return new ClearingCenterStub(dataDir).listen(port);
    }

    public static void main(String[] args) throws IOException {
        start(PORT, Paths.get(args[0]));
    }

    @Override
    void serve(HttpExchange ex, byte[] request) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (!path.matches("/(bankapi|refundapi)/(download|upload)")) {
            reply(ex, 404, new byte[0]);
            return;
        }
        if (StringUtils.isBlank(ex.getRequestHeaders().getFirst("Authorization"))) {
            reply(ex, 401, new byte[0]);
            return;
        }
        // multipart/form-data: find the part named "file", its filename and bytes (ISO-8859-1 keeps bytes 1:1)
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "\r\n--" + StringUtils.substringBefore(StringUtils.substringAfter(type, "boundary="), ";").replace("\"", "");
        String body = new String(request, StandardCharsets.ISO_8859_1);
        int part = body.indexOf("name=\"file\"");
        int nameAt = body.indexOf("filename=\"", part) + 10;
        String name = new String(body.substring(nameAt, body.indexOf('"', nameAt)).getBytes(StandardCharsets.ISO_8859_1),
                StandardCharsets.UTF_8);
        name = Paths.get(name).getFileName().toString();
        int dataAt = body.indexOf("\r\n\r\n", part) + 4;
        byte[] data = body.substring(dataAt, body.indexOf(boundary, dataAt)).getBytes(StandardCharsets.ISO_8859_1);
        String base = StringUtils.substringBefore(name, ".");
        if (path.endsWith("/upload")) {
            Path received = Files.createDirectories(dataDir.resolve("received"));
            Files.write(received.resolve(name), data);
            Map<String, String> receipt = new LinkedHashMap<>();
            receipt.put("fileName", name);
            receipt.put("receiveTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
            sendFile(ex, base + "_RES.json", JSON.toJSONString(receipt).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String res = base.replace("_REQ_", "_RES_");
        Path folder = dataDir.resolve(res);
        if (!Files.isDirectory(folder)) {
            reply(ex, 711, new byte[0]);
            return;
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipUtil.zip(zip, StandardCharsets.UTF_8, false, null, folder.toFile());
        sendFile(ex, res + "_DATA.zip", zip.toByteArray());
    }

    private static void sendFile(HttpExchange ex, String fileName, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        ex.getResponseHeaders().set("binfileMd5", DigestUtil.md5Hex(bytes));
        reply(ex, 200, bytes);
    }
}
