// Stands in for the Telegram Bot API (https://api.telegram.org) that NativeMailSender calls: a plain
// HTTP server on loopback answering `POST /bot<token>/sendMessage` (a JSON body with
// `chat_id` and `text`) the way the Bot API does, and keeping every accepted message.
// Point the app at it with the setting `telegram_api_url` = `baseUrl()`.
// Run alone: `java telegram.TelegramStandIn [port] [token]` prints each message it receives.
package telegram;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class TelegramStandIn {
    /** One accepted sendMessage call. */
    public static final class Sent {
        public final String token;
        public final String chatId;
        public final String text;
        public final long messageId;

        Sent(String token, String chatId, String text, long messageId) {
            this.token = token;
            this.chatId = chatId;
            this.text = text;
            this.messageId = messageId;
        }
    }

    private final HttpServer server;
    private final String requiredToken;
    private final List<Sent> sent = new ArrayList<>();
    private volatile boolean echo;

    /** A stand-in on 127.0.0.1:[port] (0 picks a free one); a non-null token is the only one accepted. */
    public TelegramStandIn(int port, String requiredToken) throws IOException {
        this.requiredToken = requiredToken;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public TelegramStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The messages accepted so far, oldest first. */
    public synchronized List<Sent> messages() {
        return new ArrayList<>(sent);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            // /bot<token>/<method>
            if (!path.startsWith("/bot") || path.indexOf('/', 4) < 0) {
                reply(ex, 404, error(404, "Not Found"));
                return;
            }
            String token = path.substring(4, path.indexOf('/', 4));
            String method = path.substring(path.indexOf('/', 4) + 1);
            if (token.isEmpty() || (requiredToken != null && !requiredToken.equals(token))) {
                reply(ex, 401, error(401, "Unauthorized"));
                return;
            }
            if (!"sendMessage".equals(method)) {
                reply(ex, 404, error(404, "Not Found: method not found"));
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject params = new JSONObject(body);
            String chatId = params.optString("chat_id", "");
            String text = params.optString("text", "");
            if (chatId.isEmpty()) {
                reply(ex, 400, error(400, "Bad Request: chat not found"));
                return;
            }
            if (text.trim().isEmpty()) {
                reply(ex, 400, error(400, "Bad Request: message text is empty"));
                return;
            }
            if (text.length() > 4096) {
                reply(ex, 400, error(400, "Bad Request: message is too long"));
                return;
            }
            Sent s;
            synchronized (this) {
                s = new Sent(token, chatId, text, sent.size() + 1);
                sent.add(s);
            }
            if (echo) System.out.println("sendMessage chat_id=" + chatId + "\n" + text + "\n");
            String chatJson = chatId.matches("-?\\d+") ? chatId : JSONObject.quote(chatId);
            reply(ex, 200, "{\"ok\":true,\"result\":{\"message_id\":" + s.messageId + ",\"chat\":{\"id\":" + chatJson
                    + ",\"type\":\"private\"},\"date\":" + System.currentTimeMillis() / 1000 + ",\"text\":" + JSONObject.quote(text) + "}}");
        } catch (Exception e) {
            reply(ex, 400, error(400, "Bad Request: " + e.getMessage()));
        }
    }

    private static String error(int code, String description) {
        return "{\"ok\":false,\"error_code\":" + code + ",\"description\":" + JSONObject.quote(description) + "}";
    }

    private static void reply(HttpExchange ex, int code, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        TelegramStandIn s = new TelegramStandIn(port, args.length > 1 ? args[1] : null);
        s.echo = true;
        s.start();
        System.out.println("Telegram Bot API stand-in: " + s.baseUrl());
    }
}
