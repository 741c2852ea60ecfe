// Stand-in for the Twitter API, on 127.0.0.1: it answers the status-with-media post that
// twitter4j makes (multipart "status" and "media[]") with a status carrying the posted text, and
// keeps the last text and image it received. twitter4j reaches it through its restBaseURL setting.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class TwitterApiServer {
    private final HttpServer server;
    private final AtomicLong nextId = new AtomicLong(1);
    public volatile String lastText;
    public volatile byte[] lastImage;

    public TwitterApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/1.1/statuses/update_with_media.json", this::handle);
        server.start();
    }

    /** The REST base address, as twitter4j's restBaseURL setting takes it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/1.1/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * No OAuth header is checked here, though the Twitter API rejects requests that are not
     * signed.
     */
    private void handle(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 maps every byte to one char, so the parts can be cut out and turned back into bytes.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String text = null;
        byte[] image = null;
        for (String part : body.split(boundary)) {
            int headersEnd = part.indexOf("\r\n\r\n");
            String headers = headersEnd < 0 ? "" : part.substring(0, headersEnd);
            if (!headers.contains("Content-Disposition")) {
                continue;
            }
            // Each part's content ends with the line break before the next boundary.
            byte[] content = part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"status\"")) {
                text = new String(content, StandardCharsets.UTF_8);
            } else if (headers.contains("name=\"media[]\"")) {
                image = content;
            }
        }
        lastImage = image;
        lastText = text;

        byte[] answer;
        try {
            // Only id, text and created_at are sent back; a status from the Twitter API also
            // carries the user and many other fields.
            answer = new JSONObject()
                    .put("id", nextId.getAndIncrement())
                    .put("text", text)
                    .put("created_at", new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).format(new Date()))
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=utf-8");
        // A missing status gets 400 with the same status-shaped body, whereas the Twitter API
        // answers errors with an errors array.
        exchange.sendResponseHeaders(text == null ? 400 : 200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
        exchange.close();
    }
}
