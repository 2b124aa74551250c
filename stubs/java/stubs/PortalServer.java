/*
 * Stand-in for the portal (portal.example: the newest version and the project page with its
 * changes) and the report server (reports.example/bugs), which can't be had here. The phone's JVM
 * reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>), so the
 * program's own URLs are served from here: GET answers with the file that the path names under
 * the data folder, or 404; POST to /bugs appends the report, decoded, to the reports file.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class PortalServer implements HttpHandler {

    private final File data;
    private final File reports;

    private PortalServer(File data, File reports) {
        this.data = data;
        this.reports = reports;
    }

    /**
     * Serves on 127.0.0.1 at the port (0: a free one, see getAddress()).
     */
    public static HttpServer start(int port, File data, File reports) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new PortalServer(data, reports));
        server.start();
        return server;
    }

    /**
     * Arguments: port, data folder, reports file. Prints the port it serves on.
     */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println(server.getAddress().getPort());
        System.out.flush();
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = new byte[0];
        int status = 404;
        if (exchange.getRequestMethod().equals("POST") && path.equals("/bugs")) {
            appendReport(read(exchange.getRequestBody()));
            status = 200;
        } else if (exchange.getRequestMethod().equals("GET")) {
            File file = new File(data, path);
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
                status = 200;
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private synchronized void appendReport(String form) throws IOException {
        StringBuffer report = new StringBuffer();
        String[] fields = form.split("&");
        for (int i = 0; i < fields.length; i++) {
            int eq = fields[i].indexOf('=');
            report.append(eq < 0 ? fields[i] : fields[i].substring(0, eq) + ": " + decode(fields[i].substring(eq + 1)))
                    .append('\n');
        }
        OutputStream out = new FileOutputStream(reports, true);
        out.write(report.append('\n').toString().getBytes("UTF-8"));
        out.close();
    }

    /**
     * The program sends the error text as it is, not encoded; such a value is kept.
     */
    private static String decode(String value) throws UnsupportedEncodingException {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (IllegalArgumentException notEncoded) {
            return value;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
