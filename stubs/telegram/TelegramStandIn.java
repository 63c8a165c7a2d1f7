package telegram;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the Telegram Bot API (https://api.telegram.org) that NativeMailSender calls: a plain
 * HTTP server on loopback answering {@code POST /bot<token>/sendMessage} (JSON or form body with
 * {@code chat_id} and {@code text}) the way the Bot API does, and keeping every accepted message.
 * Point the app at it with the setting {@code telegram_api_url} = {@link #baseUrl()}.
 * Run alone: {@code java telegram.TelegramStandIn [port] [token]} prints each message it receives.
 */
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
            String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> params = contentType.startsWith("application/json") ? json(body)
                    : form(body.isEmpty() ? String.valueOf(ex.getRequestURI().getRawQuery()) : body);
            String chatId = params.getOrDefault("chat_id", "");
            String text = params.getOrDefault("text", "");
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
            String chatJson = chatId.matches("-?\\d+") ? chatId : quote(chatId);
            reply(ex, 200, "{\"ok\":true,\"result\":{\"message_id\":" + s.messageId + ",\"chat\":{\"id\":" + chatJson
                    + ",\"type\":\"private\"},\"date\":" + System.currentTimeMillis() / 1000 + ",\"text\":" + quote(text) + "}}");
        } catch (Exception e) {
            reply(ex, 400, error(400, "Bad Request: " + e.getMessage()));
        }
    }

    private static Map<String, String> form(String body) throws Exception {
        Map<String, String> o = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                o.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return o;
    }

    /** The top-level members of a JSON object (strings, numbers, booleans), as text. */
    static Map<String, String> json(String body) {
        Map<String, String> o = new LinkedHashMap<>();
        int[] at = {skip(body, 0)};
        expect(body, at, '{');
        if (peek(body, at) == '}') return o;
        while (true) {
            String key = string(body, at);
            expect(body, at, ':');
            String value;
            if (peek(body, at) == '"') {
                value = string(body, at);
            } else {
                int start = at[0];
                while (at[0] < body.length() && ",} \t\r\n".indexOf(body.charAt(at[0])) < 0) at[0]++;
                value = body.substring(start, at[0]);
                if (value.isEmpty() || value.startsWith("{") || value.startsWith("[")) {
                    throw new IllegalArgumentException("can't parse JSON value of " + key);
                }
            }
            o.put(key, "null".equals(value) ? "" : value);
            char c = peek(body, at);
            at[0]++;
            if (c == '}') return o;
            if (c != ',') throw new IllegalArgumentException("can't parse JSON object");
        }
    }

    private static int skip(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    private static char peek(String s, int[] at) {
        at[0] = skip(s, at[0]);
        if (at[0] >= s.length()) throw new IllegalArgumentException("unexpected end of JSON");
        return s.charAt(at[0]);
    }

    private static void expect(String s, int[] at, char c) {
        if (peek(s, at) != c) throw new IllegalArgumentException("expected '" + c + "' in JSON");
        at[0]++;
    }

    private static String string(String s, int[] at) {
        expect(s, at, '"');
        StringBuilder b = new StringBuilder();
        while (true) {
            if (at[0] >= s.length()) throw new IllegalArgumentException("unterminated JSON string");
            char c = s.charAt(at[0]++);
            if (c == '"') return b.toString();
            if (c != '\\') { b.append(c); continue; }
            char e = s.charAt(at[0]++);
            switch (e) {
                case 'n': b.append('\n'); break;
                case 't': b.append('\t'); break;
                case 'r': b.append('\r'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'u': b.append((char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16)); at[0] += 4; break;
                default: b.append(e);
            }
        }
    }

    static String quote(String v) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : v.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c == '\n') b.append("\\n");
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static String error(int code, String description) {
        return "{\"ok\":false,\"error_code\":" + code + ",\"description\":" + quote(description) + "}";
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
