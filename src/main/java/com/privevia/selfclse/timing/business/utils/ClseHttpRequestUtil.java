/*
 * Uploads one local file by multipart POST and packs the reply into a ClseHttpFileReponse. The
 * status is always set; the body bytes, the Content-Disposition file name and the binfileMd5
 * header are set only on status 200. The fileName helper pulls the name out of that header.
 */
package com.privevia.selfclse.timing.business.utils;

import java.io.File;
import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/** Client of the clearing-centre file API (upload a file, receive a file). */
public final class ClseHttpRequestUtil {

    private ClseHttpRequestUtil() {
    }

    /** POSTs the local file as multipart part "file" with header Authorization: auth; never returns null. */
    public static ClseHttpFileReponse sendReqFile(String url, String localFilePath, String auth) throws IOException {
        File file = new File(localFilePath);
        HttpPost post = new HttpPost(url);
        post.setHeader("Authorization", auth);
        post.setEntity(MultipartEntityBuilder.create().addBinaryBody("file", file).build());
        // Each call builds and closes its own HTTP client. Try-with-resources closes the response
        // and then the client, even when reading fails.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(post)) {
            ClseHttpFileReponse result = new ClseHttpFileReponse();
            result.setStatusCode(response.getStatusLine().getStatusCode());
            // Any other status returns only the status code and leaves fileByte, fileName and
            // binfileMd5 null, so callers must check statusCode first.
            if (result.getStatusCode() == 200) {
                // On status 200, a response with no entity still yields an empty array, never
                // null.
                result.setFileByte(response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity()));
                result.setFileName(fileName(response.getFirstHeader("Content-Disposition")));
                Header md5 = response.getFirstHeader("binfileMd5");
                result.setBinfileMd5(md5 == null ? null : md5.getValue());
            }
            return result;
        }
    }

    /**
     * Returns the filename parameter of the first header element that has one; for example,
     * attachment; filename=a.zip gives a.zip. It returns null when the header or the parameter is
     * missing.
     */
    private static String fileName(Header disposition) {
        if (disposition != null) {
            for (HeaderElement element : disposition.getElements()) {
                NameValuePair name = element.getParameterByName("filename");
                if (name != null) {
                    return name.getValue();
                }
            }
        }
        return null;
    }
}
