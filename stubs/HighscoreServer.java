/*
 * STAND-IN for the game's highscore server. It is not the real server (that one is not part of
 * this repository); it only answers the request the online build sends, so that the online
 * highscore screen can be tried and tested on this machine.
 *
 * Start (JDK 11 or later, no build step):   java stubs/HighscoreServer.java [port]
 * Default port 8080; port 0 picks a free one. The first line on stdout is "listening on port N".
 * Point the game at it with the setting  hs.url: http://localhost:N/hs
 *
 * Request (view 34 loads alias pld-hs, see src/main/resources/feeds.xml and CareerMenu.load):
 *   GET <any path>?nick=<nickname>&uid=<device id>&pony=<career score>
 * It keeps the best score of each nickname in memory (lost when it stops) and answers the ranked
 * table as text/xml in the form of the game's local table (CareerMenu.resumeMusic):
 *   <HIGHSCORE>1. NAME|score||2. NAME|score||...</HIGHSCORE>
 * ('|' is a line break in the game's texts). At most 10 rows; requests without a nickname or a
 * valid score only read the table.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HighscoreServer {
    private static final int MAX_ROWS = 10;
    private static final Map<String, Integer> best = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", HighscoreServer::handle);
        server.start();
        System.out.println("listening on port " + server.getAddress().getPort());
        System.out.flush();
    }

    private static void handle(HttpExchange ex) throws java.io.IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String nick = q.getOrDefault("nick", "").trim();
        String body;
        synchronized (best) {
            try {
                int score = Integer.parseInt(q.getOrDefault("pony", "").trim());
                if (nick.length() > 0 && score >= 0) best.merge(nick, score, Math::max);
            } catch (NumberFormatException e) {
                // no score sent: only read the table
            }
            body = table();
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + body);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The ranked table: best score first, equal scores by name. */
    private static String table() {
        List<Map.Entry<String, Integer>> rows = new ArrayList<>(best.entrySet());
        rows.sort((a, b) -> !a.getValue().equals(b.getValue()) ? b.getValue() - a.getValue()
                : a.getKey().compareTo(b.getKey()));
        StringBuilder s = new StringBuilder("<HIGHSCORE>");
        for (int i = 0; i < rows.size() && i < MAX_ROWS; i++) {
            if (i > 0) s.append("||");
            s.append(i + 1).append(". ").append(escape(rows.get(i).getKey())).append('|').append(rows.get(i).getValue());
        }
        return s.append("</HIGHSCORE>").toString();
    }

    private static String escape(String name) {
        return name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace('|', '/').replace("@@", "@");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq <= 0) continue;
            m.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }
}
