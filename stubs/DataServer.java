/*
 * A stand-in for the outside servers that busquery fetches from (city open data, bike and bus
 * feeds, place search), so that the library can be tried and tested on this machine. It answers
 * GET /a/b?... from stubs/data/a/b.jsonl, one item a line, 404 when there is no such file. Like such
 * a server it keeps the items of the given type, those within radius metres (or dist km) of
 * location, nearest first, and returns max of them from the index in pagetoken, with
 * next_page_token when more remain.
 *
 * Run from the project folder: java stubs/DataServer.java [port]   (default 8089; 0 picks a free one)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataServer implements HttpHandler
{
    // The "type", "lat" and "lng" of an item line
    static final Pattern FIELD = Pattern.compile("\"(type|lat|lng)\":\"?([^\",}]*)");

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new DataServer());
        server.start();
        System.out.println("DataServer listening on http://localhost:" + server.getAddress().getPort());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        Path file = Paths.get("stubs/data" + exchange.getRequestURI().getPath() + ".jsonl");
        if(!Files.isRegularFile(file))
        {
            send(exchange, 404, "{\"error\":\"no such data\"}");
            return;
        }
        Map<String, String> query = new HashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if(rawQuery != null)
        {
            for(String pair : rawQuery.split("&"))
            {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }
        String type = query.get("type");
        String location = query.get("location");
        double radius = query.containsKey("radius") ? Double.parseDouble(query.get("radius"))
                : query.containsKey("dist") ? Double.parseDouble(query.get("dist")) * 1000 : Double.MAX_VALUE;

        List<String> items = new ArrayList<String>();
        final Map<String, Double> metres = new HashMap<String, Double>();
        for(String line : Files.readAllLines(file, StandardCharsets.UTF_8))
        {
            if(line.trim().isEmpty())
                continue;
            Map<String, String> fields = new HashMap<String, String>();
            Matcher matcher = FIELD.matcher(line);
            while(matcher.find())
                fields.put(matcher.group(1), matcher.group(2));
            if(type != null && !type.equals(fields.get("type")))
                continue;
            double distance = 0;
            if(location != null)
            {
                String[] latLng = location.split(",");
                distance = metres(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]),
                        Double.parseDouble(fields.get("lat")), Double.parseDouble(fields.get("lng")));
            }
            if(distance > radius)
                continue;
            items.add(line);
            metres.put(line, distance);
        }
        Collections.sort(items, new Comparator<String>()
        {
            @Override
            public int compare(String a, String b)
            {
                return Double.compare(metres.get(a), metres.get(b));
            }
        });

        int start = query.containsKey("pagetoken") ? Integer.parseInt(query.get("pagetoken")) : 0;
        int end = query.containsKey("max") ? Math.min(start + Integer.parseInt(query.get("max")), items.size()) : items.size();
        String body = "{\"results\":[" + String.join(",", items.subList(start, end)) + "]";
        if(end < items.size())
            body += ",\"next_page_token\":\"" + end + "\"";
        send(exchange, 200, body + "}");
    }

    // Great-circle distance in metres
    static double metres(double lat1, double lng1, double lat2, double lng2)
    {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.asin(Math.sqrt(a));
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
