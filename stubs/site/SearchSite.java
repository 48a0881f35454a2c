/*
 * Stand-in for the song search site that Searches asks, which these machines cannot reach. It serves
 * the three pages the app reads, from a small catalogue held here, on the JDK's own HTTP server:
 *   /                    home page with the hidden "fckh" token made at start
 *   /search_db.php       songs whose titles hold every word of q, when fckh is the token
 *   /sp_new_html5_2.php  a page whose first input holds the song's mp3 address under this server
 * Run on its own: java stubs/site/SearchSite.java [port]
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class SearchSite {

    /** id, title, size and length text, path */
    static final String[][] SONGS = {
            {"101", "Morning Rain", "3.1 MB 3:24", "songs/morning-rain.mp3"},
            {"102", "Rain on the Roof", "4.0 MB 4:21", "songs/rain-on-the-roof.mp3"},
            {"103", "City Lights", "2.8 MB 3:02", "songs/city-lights.mp3"},
            {"104", "Desert Wind", "5.2 MB 5:40", "songs/desert-wind.mp3"},
            {"105", "Northern Lights Waltz", "3.6 MB 3:55", "songs/northern-lights-waltz.mp3"},
    };

    final String token = UUID.randomUUID().toString();

    /** Starts the site on the given port (0 for any free one) and returns its address. */
    public static String start(int port) throws IOException {
        SearchSite site = new SearchSite();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", site::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
    }

    void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String path = ex.getRequestURI().getPath();
        StringBuilder body = new StringBuilder("<html><body>");
        if (path.equals("/")) {
            body.append("<form><input type=\"hidden\" name=\"fckh\" value=\"").append(token).append("\"></form>");
        } else if (path.equals("/search_db.php") && token.equals(q.get("fckh"))) {
            String[] words = q.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
            for (String[] song : SONGS) {
                String title = song[1].toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String word : words) all &= title.contains(word);
                if (all) {
                    body.append("<div class=\"mp3\"><div class=\"mp3_title\">").append(song[1]).append("</div>")
                            .append("<div class=\"left\">").append(song[2]).append("</div>")
                            .append("<div class=\"play_button\"><a id=\"lk").append(song[0])
                            .append("\" onclick=\"play('").append(song[3]).append("','").append(song[0])
                            .append("')\">Play</a></div></div>");
                }
            }
        } else if (path.equals("/sp_new_html5_2.php")) {
            for (String[] song : SONGS) {
                if (song[0].equals(q.get("mp3id")) && song[3].equals(q.get("ref"))) {
                    body.append("<input type=\"text\" value=\"http://").append(ex.getRequestHeaders().getFirst("Host"))
                            .append("/").append(song[3]).append("\">");
                }
            }
        }
        byte[] bytes = body.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }
}
