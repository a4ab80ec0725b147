// Stand-in for the four servers that MainActivity names, on loopback: every https URL of the app is
// routed to one HTTP server here, which answers for data.garmenex.com (rank XML from stubs/ranks.csv),
// traffic.alexa.com (a PNG graph of the asked size), raw.githubusercontent.com (a 64 x 64 flag for a
// two-letter code) and developer.example (the latest version from stubs/update.json).
package com.garmenex.alexarank;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

final class StubServers
{
    /** A body that a test sets for a host in place of the answer computed from the request; null is not found. */
    static final Map<String, String> fixedAnswers = Collections.synchronizedMap(new HashMap<>());
    private static int port;

    /** Starts the server once per JVM and routes the https URLs to it. */
    static synchronized void start() throws IOException
    {
        if (port != 0)
        {
            return;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", StubServers::answer);
        server.start();
        port = server.getAddress().getPort();
        // Unlike the real hosts, every https URL opened in this JVM is rewritten to plain HTTP on
        // loopback, with the host moved into the path, so no TLS handshake or certificate check
        // takes place.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler()
        {
            @Override
            protected URLConnection openConnection(URL url) throws IOException
            {
                return new URL("http", "127.0.0.1", port, "/" + url.getHost() + url.getFile()).openConnection();
            }
        });
    }

    private static void answer(HttpExchange exchange) throws IOException
    {
        String[] hostAndPath = exchange.getRequestURI().getPath().split("/", 3);
        String host = hostAndPath[1], path = "/" + hostAndPath[2];
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&"))
        {
            String[] keyAndValue = pair.split("=", 2);
            query.put(keyAndValue[0], keyAndValue.length > 1 ? URLDecoder.decode(keyAndValue[1], "UTF-8") : "");
        }
        byte[] body = null;
        if (fixedAnswers.containsKey(host))
        {
            String fixed = fixedAnswers.get(host);
            body = fixed == null ? null : fixed.getBytes(StandardCharsets.UTF_8);
        }
        else if (host.equals("data.garmenex.com") && path.equals("/data"))
        {
            body = rankXml(query.get("url")).getBytes(StandardCharsets.UTF_8);
        }
        else if (host.equals("traffic.alexa.com") && path.equals("/graph"))
        {
            // A blank black image of exactly the asked width and height, not a drawn chart.
            body = png(Integer.parseInt(query.get("w")), Integer.parseInt(query.get("h")));
        }
        else if (host.equals("raw.githubusercontent.com") && path.matches(".*/64/[a-zA-Z]{2}_64\\.png"))
        {
            // Any two-letter code gets the same blank 64 x 64 image.
            body = png(64, 64);
        }
        else if (host.equals("developer.example") && path.equals("/cdn/alexaapp/update.php"))
        {
            body = Files.readAllBytes(Paths.get("stubs/update.json"));
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null)
        {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /** The rank XML for a domain: ranks.csv gives domain,global,delta,reach[,code,name,country rank]. */
    private static String rankXml(String domain) throws IOException
    {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!-- rank data\n  of the stand-in -->\n<ALEXA VER=\"0.9\" URL=\"")
                .append(domain).append("/\">\n<SD HOST=\"").append(domain).append("\"/>\n");
        for (String line : Files.readAllLines(Paths.get("stubs/ranks.csv")))
        {
            String[] row = line.split(",");
            if (row[0].equalsIgnoreCase(domain))
            {
                xml.append("<SD>\n<!-- traffic -->\n<POPULARITY URL=\"").append(domain).append("/\" TEXT=\"").append(row[1])
                        .append("\"/>\n<REACH RANK=\"").append(row[3]).append("\"/>\n<RANK DELTA=\"").append(row[2]).append("\"/>\n");
                if (row.length > 4)
                {
                    xml.append("<COUNTRY CODE=\"").append(row[4]).append("\" NAME=\"").append(row[5])
                            .append("\" RANK=\"").append(row[6]).append("\"/>\n");
                }
                xml.append("</SD>\n");
            }
        }
        return xml.append("</ALEXA>\n").toString();
    }

    private static byte[] png(int width, int height) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
