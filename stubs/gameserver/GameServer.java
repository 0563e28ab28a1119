// Stand-in for the game-services server, for tests and the example only: it serves
// GET /games/current on 127.0.0.1 from the current-game record it is given, with the fields that
// the query's "fields" names, as one JSON object. Any other request gets 404.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class GameServer implements HttpHandler {

    private final JSONObject currentGame;
    private final HttpServer server;

    public GameServer(JSONObject currentGame) throws IOException {
        this.currentGame = currentGame;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("GET") || !exchange.getRequestURI().getPath().equals("/games/current")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String query = exchange.getRequestURI().getQuery();
        JSONObject answer = new JSONObject();
        try {
            if (query != null && query.startsWith("fields=")) {
                for (String field : query.substring("fields=".length()).split(",")) {
                    if (currentGame.has(field)) {
                        answer.put(field, currentGame.get(field));
                    }
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
