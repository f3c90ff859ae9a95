/*
 * Stand-in for the site's chat endpoint, https://assistant.example/api/chat.php, a remote
 * language-model service that can't be had here. An HTTPS server on 127.0.0.1:443 (stubs/hosts
 * points assistant.example there; the build makes its certificate). It answers as a model told by
 * AiPlanClient's prompt would, with no plan of its own: the user's words when they are one JSON
 * object, bare or in a ```json fence, else the prompt's answer for what it cannot plan.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class ChatServer {
    private static final String WORDS = "用户原话：\n";
    private static HttpsServer server;

    /**
     * Serves until the JVM ends; a second call keeps the running server. Call it inside a
     * Robolectric test, once Conscrypt leads the security providers as it does for the client.
     */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/assistant.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/chat.php", ChatServer::answer);
        server.start();
    }

    private static void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            JSONArray messages = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("messages");
            reply = new JSONObject().put("ok", true).put("message", plan(messages.getJSONObject(0).getString("content"))).toString();
        } catch (JSONException missing) {
            status = 400;
            reply = "{\"ok\":false}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String plan(String content) {
        int at = content.indexOf(WORDS);
        String words = (at < 0 ? content : content.substring(at + WORDS.length())).trim();
        String json = words.startsWith("```json") && words.endsWith("```") && words.length() >= 10
                ? words.substring(7, words.length() - 3) : words;
        try {
            JSONTokener tokens = new JSONTokener(json);
            if (tokens.nextValue() instanceof JSONObject && tokens.nextClean() == 0) return words;
        } catch (JSONException notJson) {
            // Plain words: nothing this stand-in can plan.
        }
        return "{\"action\":\"unsupported\",\"path\":\"\"}";
    }
}
