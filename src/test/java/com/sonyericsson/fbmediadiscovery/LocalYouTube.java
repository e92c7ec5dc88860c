/*
 * Answers the YouTube category check on 127.0.0.1: the JVM's HTTP proxy setting points the
 * check's requests here, so that no test reaches the outside. Each video id given, followed by
 * the category filter, gets a feed entry with that category; any other request gets 404.
 */
package com.sonyericsson.fbmediadiscovery;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class LocalYouTube implements Closeable {

    private final ServerSocket mServer;

    public LocalYouTube(Map<String, String> categoryByVideoId) throws IOException {
        mServer = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mServer.getLocalPort()));
        Thread thread = new Thread(() -> {
            while (!mServer.isClosed()) {
                try (Socket socket = mServer.accept()) {
                    String request = new BufferedReader(new InputStreamReader(
                            socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    String id = request.replaceAll(".*/videos/(.*)\\?fields=.*", "$1");
                    String category = categoryByVideoId.get(id);
                    String body = "<entry><category term='" + category + "'/></entry>";
                    String response = category == null
                            ? "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n"
                            : "HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n"
                                    + body;
                    OutputStream out = socket.getOutputStream();
                    out.write(response.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (IOException e) {
                    // Closed.
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() throws IOException {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        mServer.close();
    }
}
