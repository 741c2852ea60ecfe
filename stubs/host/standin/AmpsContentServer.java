// Stand-in for the AMPS content server, on 127.0.0.1. It answers DMOAssetManager's
// listassets/<app>?... and downloadasset/<app>/<asset>?...&assetVersion=V from the content files
// it holds under <root>/<app>/<asset>/<version>/<file>, one file per version.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The server binds a free port on the loopback address, so url() is only known after construction.
 * Each listing copies the request's deviceModel, language, screenSize and assetQuality onto every
 * asset instead of filtering by them. Any path other than listassets/<app> or
 * downloadasset/<app>/<asset> gets a 404 with no body.
 */
public class AmpsContentServer {
    private static final String API = "/amps/api/";
    private final File root;
    private final HttpServer server;

    public AmpsContentServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(API, this::handle);
        server.start();
    }

    /** The base address, as DMOAssetManager's amps.server setting takes it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + API;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(API.length()).split("/");
        Map<String, String> query = new HashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length < 2 ? "" : URLDecoder.decode(keyValue[1], "UTF-8"));
        }
        byte[] body = null;
        try {
            if (path.length == 2 && path[0].equals("listassets")) {
                body = list(new File(root, path[1]), query).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.length == 3 && path[0].equals("downloadasset")) {
                File file = contentFile(new File(new File(new File(root, path[1]), path[2]), query.get("assetVersion")));
                body = file == null ? null : Files.readAllBytes(file.toPath());
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private JSONObject list(File appDir, Map<String, String> query) throws IOException, JSONException {
        JSONArray data = new JSONArray();
        for (File assetDir : sorted(appDir)) {
            for (File versionDir : sorted(assetDir)) {
                File file = contentFile(versionDir);
                if (file == null) {
                    continue;
                }
                JSONObject asset = new JSONObject();
                asset.put("asset", assetDir.getName());
                asset.put("assetVersion", versionDir.getName());
                asset.put("fileName", file.getName());
                asset.put("fileSize", String.valueOf(file.length()));
                asset.put("fileSizeUncompressed", String.valueOf(uncompressedSize(file)));
                asset.put("assetType", "content");
                asset.put("deviceModel", query.get("deviceModel"));
                asset.put("language", query.get("language"));
                asset.put("screenSize", query.get("screenSize"));
                asset.put("assetQuality", query.get("assetQuality"));
                data.put(asset);
            }
        }
        return new JSONObject().put("result", new JSONObject().put("data", data));
    }

    private static long uncompressedSize(File file) throws IOException {
        if (!file.getName().toLowerCase().endsWith(".zip")) {
            return file.length();
        }
        long size = 0;
        try (ZipFile zip = new ZipFile(file)) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                size += entries.nextElement().getSize();
            }
        }
        return size;
    }

    private static File contentFile(File versionDir) {
        // listFiles gives no set order, so in a version directory holding more than one file,
        // whichever file comes first is the one listed and served.
        File[] files = versionDir.listFiles(File::isFile);
        return files == null || files.length == 0 ? null : files[0];
    }

    private static File[] sorted(File dir) {
        File[] dirs = dir.listFiles(File::isDirectory);
        if (dirs == null) {
            return new File[0];
        }
        Arrays.sort(dirs);
        return dirs;
    }
}
