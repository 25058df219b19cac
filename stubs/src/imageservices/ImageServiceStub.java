/*
 * Stand-in for the four outside image services that the app's searchers call, which cannot be
 * reached here: the image results page that ImageSearcher scrapes, DataForSEO, Serpsbot and Bing.
 * One HTTP server on 127.0.0.1 answers each in the request and answer form that its caller reads.
 * It searches the pictures in stubs/pictures (a picture matches when its file name holds every
 * word of the query; a vertical-only request gets only the pictures taller than wide) and serves
 * those pictures under /pictures/.
 */
package imageservices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class ImageServiceStub {

    private final HttpServer server;
    private final File pictures;

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public ImageServiceStub(File pictures, int port) throws IOException {
        this.pictures = pictures;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        answer("/search", this::resultsPage);
        answer("/v3/serp/google/images/live/advanced", this::dataForSEO);
        answer("/v2/google/images", this::serpsbot);
        answer("/v7.0/images/search", this::bing);
        answer("/pictures/", this::picture);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private interface Answer {
        void answer(HttpExchange exchange) throws Exception;
    }

    /** A request that its answer cannot read gets 400. */
    private void answer(String path, Answer answer) {
        server.createContext(path, exchange -> {
            try {
                answer.answer(exchange);
            } catch (Exception e) {
                exchange.sendResponseHeaders(400, -1);
            }
            exchange.close();
        });
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The addresses of the pictures whose file names hold every word of the query, by name. */
    List<String> find(String query, boolean verticalOnly) throws IOException {
        List<String> words = Arrays.asList(query.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"));
        String[] names = pictures.list();
        Arrays.sort(names);
        List<String> found = new ArrayList<>();
        for (String name : names) {
            List<String> nameWords = Arrays.asList(name.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"));
            if (query.isBlank() || !nameWords.containsAll(words))
                continue;
            if (verticalOnly && !taller(new File(pictures, name)))
                continue;
            found.add(address() + "/pictures/" + name);
        }
        return found;
    }

    /** A file that is no picture is not taller than wide. */
    private static boolean taller(File file) throws IOException {
        BufferedImage image = ImageIO.read(file);
        return image != null && image.getHeight() > image.getWidth();
    }

    /** The results page: an img.rg_i per hit whose thumbnail link names an id, and a script that maps each id to the picture. */
    private void resultsPage(HttpExchange exchange) throws Exception {
        String rawQuery = exchange.getRequestURI().getRawQuery();
        List<String> found = find(parameter(rawQuery, "q"), rawQuery.contains("iar:t"));
        StringBuilder images = new StringBuilder();
        StringBuilder script = new StringBuilder();
        for (int i = 0; i < found.size(); i++) {
            String id = String.format("ANd9Gc%04d", i);
            images.append("<img class=\"rg_i\" data-src=\"").append(address()).append("/images?q=tbn:").append(id).append("&amp;usqp=CAU\">\n");
            script.append("[\"").append(id).append("\",[\"").append(found.get(i)).append("\",0,0]],\n");
        }
        respond(exchange, "text/html", "<html><body>\n" + images + "<script>\nvar data = [\n" + script + "];\n</script>\n</body></html>");
    }

    /** DataForSEO: POST [{"keyword": ...[, "search_param": "&tbs=iar:t"]}], answers tasks[0].result[0].items[].source_url. */
    private void dataForSEO(HttpExchange exchange) throws Exception {
        JSONObject request = new JSONArray(body(exchange)).getJSONObject(0);
        String keyword = request.getString("keyword");
        JSONArray items = new JSONArray();
        for (String url : find(keyword, request.optString("search_param").contains("iar:t"))) {
            items.put(new JSONObject().put("type", "images_search").put("source_url", url));
        }
        JSONObject result = new JSONObject().put("keyword", keyword).put("items", items);
        JSONObject task = new JSONObject().put("status_code", 20000).put("result", new JSONArray().put(result));
        respond(exchange, "application/json", new JSONObject().put("tasks", new JSONArray().put(task)).toString());
    }

    /** Serpsbot: POST {"query": ...[, "tbs": "iar:t"]}, answers data.results[] as address strings. */
    private void serpsbot(HttpExchange exchange) throws Exception {
        JSONObject request = new JSONObject(body(exchange));
        JSONObject data = new JSONObject().put("results", new JSONArray(find(request.getString("query"), request.optString("tbs").contains("iar:t"))));
        respond(exchange, "application/json", new JSONObject().put("data", data).toString());
    }

    /** Bing: GET ?q=...[&aspect=tall], answers value[].contentUrl. */
    private void bing(HttpExchange exchange) throws Exception {
        String rawQuery = exchange.getRequestURI().getRawQuery();
        JSONArray value = new JSONArray();
        for (String url : find(parameter(rawQuery, "q"), "tall".equals(parameter(rawQuery, "aspect")))) {
            value.put(new JSONObject().put("contentUrl", url));
        }
        respond(exchange, "application/json", new JSONObject().put("value", value).toString());
    }

    private void picture(HttpExchange exchange) throws Exception {
        File file = new File(pictures, new File(exchange.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static String parameter(String rawQuery, String name) {
        for (String pair : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts[0].equals(name) && parts.length > 1)
                return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
        }
        return "";
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void respond(HttpExchange exchange, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
