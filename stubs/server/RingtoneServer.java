// Stand-in for the ringtone server behind Global.url. GET html2xmlconverter.php lists the files of
// a folder as <name> elements, in name order; GET <name> answers that file's bytes, or 404.
// Run: java stubs/server/RingtoneServer.java PORT FOLDER
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class RingtoneServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> answer(exchange, folder));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, File folder) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        byte[] body;
        if (name.equals("html2xmlconverter.php")) {
            String[] names = folder.list();
            Arrays.sort(names);
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ringtones>");
            for (String each : names) {
                xml.append("<name>").append(each.replace("&", "&amp;").replace("<", "&lt;")).append("</name>");
            }
            body = xml.append("</ringtones>").toString().getBytes(StandardCharsets.UTF_8);
        } else {
            File file = new File(folder, name);
            if (name.contains("/") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(file.toPath());
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
