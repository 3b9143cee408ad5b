/*
 * Stand-in for the app's data servers (the hosts in Settings, BinderService, ConfigService,
 * DownloadPicsService, NewBindActivity; not reachable here). A small HTTP/1.1 server on 127.0.0.1
 * that the app reaches as its HTTP proxy, with no code change: useAsProxy() sets the JVM's
 * http.proxyHost and http.proxyPort to it.
 * <p>
 * A proxied request carries an absolute URI ("GET http://host/path?query HTTP/1.1"). It is served
 * from the file &lt;root&gt;/&lt;host&gt;/&lt;path&gt;?&lt;query&gt; when that exists, else
 * &lt;root&gt;/&lt;host&gt;/&lt;path&gt;. Anything else (a request without a host, no such file,
 * a folder, a path leaving the root) answers 404.
 */
package com.beldario.appid910.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;

public class DataServer {

    private final File root;
    private HttpServer server;

    public DataServer(File root) {
        this.root = root;
    }

    /** Starts on a free port of 127.0.0.1. */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Points the JVM's HTTP proxy settings at this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            File file = findFile(exchange);
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.sendResponseHeaders(200, file.length());
            OutputStream out = exchange.getResponseBody();
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
            }
        } finally {
            exchange.close();
        }
    }

    private File findFile(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost();
        if (host == null) {
            return null;
        }
        String path = uri.getRawPath();
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        String base = root.getCanonicalPath();
        String query = uri.getRawQuery();
        if (query != null) {
            File withQuery = new File(root, host + path + "?" + query);
            if (isServable(withQuery, base)) {
                return withQuery;
            }
        }
        File plain = new File(root, host + path);
        return isServable(plain, base) ? plain : null;
    }

    private static boolean isServable(File file, String base) throws IOException {
        return file.isFile() && file.getCanonicalPath().startsWith(base + File.separator);
    }
}
