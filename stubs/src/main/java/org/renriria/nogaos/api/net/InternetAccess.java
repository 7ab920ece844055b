// Stand-in of the host API: access to the internet.
package org.renriria.nogaos.api.net;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

/**
 * Reads from the internet. This machine has none: the system property {@code host.internet.base}
 * (e.g. {@code http://127.0.0.1:8000}) replaces scheme and host of every URL, so a local server answers.
 */
public final class InternetAccess {

    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /** The body of a GET of the URL with these headers; an IOException unless the answer is 2xx. */
    public byte[] getBytes(String url, Map<String, String> headers) throws IOException, InterruptedException {
        HttpRequest.Builder request;
        try {
            request = HttpRequest.newBuilder(target(url)).timeout(Duration.ofSeconds(60)).GET();
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad URL " + url, e);
        }
        headers.forEach(request::header);
        HttpResponse<byte[]> response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        if (response.statusCode() / 100 != 2) {
            throw new IOException("HTTP " + response.statusCode());
        }
        return response.body();
    }

    private static URI target(String url) {
        URI uri = URI.create(url);
        String base = System.getProperty("host.internet.base", "").strip();
        if (base.isEmpty()) {
            return uri;
        }
        String rest = uri.getRawPath() == null ? "" : uri.getRawPath();
        if (uri.getRawQuery() != null) {
            rest += "?" + uri.getRawQuery();
        }
        return URI.create(base.replaceAll("/+$", "") + rest);
    }
}
