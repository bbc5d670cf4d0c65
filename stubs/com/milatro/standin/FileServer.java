package com.milatro.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * File part of the chat server stand-in (see ChatServer), for this project's tests and example:
 * HTTPS on 127.0.0.1 port 9880. POST /v1/file/upload takes a multipart body from a client whose
 * X-MILATRO-AUTH header holds a good access token, keeps its "file" part in memory and answers
 * {"r":0,"filename":URL}; GET on that URL gives the file back.
 */
final class FileServer {
    public static final int PORT = 9880;

    private final ChatServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private HttpsServer https;

    FileServer(ChatServer server) {
        this.server = server;
    }

    void start(SSLContext tls) throws IOException {
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/v1/file/upload", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                upload(exchange);
            }
        });
        https.createContext("/files/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] file = files.get(exchange.getRequestURI().getRawPath());
                reply(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
            }
        });
        https.start();
    }

    void stop() {
        https.stop(0);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = from; i <= data.length - part.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }

    private void upload(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("X-MILATRO-AUTH");
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(exchange.getRequestBody());
        if (token == null || server.checkToken(token, new JSONObject()) != 0) {
            reply(exchange, 401, "{\"r\":1}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (!"POST".equals(exchange.getRequestMethod()) || at < 0) {
            reply(exchange, 400, "{\"r\":2}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String mark = type.substring(at + 9).split(";")[0].replace("\"", "").trim();
        byte[] boundary = ("--" + mark).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersEnd = indexOf(body, blank, start);
            int next = indexOf(body, boundary, start + boundary.length);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("filename=\"");
            if (headers.contains("name=\"file\"") && nameAt >= 0) {
                String name = headers.substring(nameAt + 10, headers.indexOf('"', nameAt + 10));
                String path = "/files/" + UUID.randomUUID() + "/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
                files.put(path, Arrays.copyOfRange(body, headersEnd + 4, next - 2));
                String url = "https://" + exchange.getRequestHeaders().getFirst("Host") + path;
                reply(exchange, 200, ("{\"r\":0,\"filename\":" + JSONObject.quote(url) + "}").getBytes(StandardCharsets.UTF_8));
                return;
            }
            start = next;
        }
        reply(exchange, 400, "{\"r\":3}".getBytes(StandardCharsets.UTF_8));
    }
}
