// Stand-in for the app's server, on this machine (127.0.0.1, the port in AppConfig.SERVER_URL):
// answers the config, pay-status and pay calls and serves the home page. VIP is a purchase and
// its billing stand-in answers unpaid. Not compiled into the app. Run: java stubs/ApiServer.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ApiServer {
    static final String PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>地铁</title></head><body>"
            + "<h3>城市 CITY</h3><p id=\"out\"></p>"
            + "<p><a href=\"beido://locationButtonClick\">定位</a> "
            + "<a href=\"beido://showStation?id=1\">车站 1</a> <a href=\"beido://showStation?id=2\">车站 2</a></p>"
            + "<script>function show(s){document.getElementById('out').textContent=s}"
            + "function setSubwayCenter(lng,lat,radius){show('center '+lng+','+lat+' '+radius)}"
            + "function showStation(id){show('station '+id)}"
            + "function setCookies(name,value){document.cookie=name+'='+value;show('cookie '+name+'='+value)}"
            + "</script></body></html>";

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        server.createContext("/", ApiServer::handle);
        server.start();
        System.out.println("ApiServer on http://127.0.0.1:18080/");
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        System.out.println(exchange.getRequestMethod() + " " + path + " " + query);
        String type = "application/json";
        String body;
        switch (path) {
            // VIP is a purchase: the billing stand-in makes none, so every user is unpaid
            case "/config":
                body = "{\"config\":{\"vip\":false}}";
                break;
            case "/pay_status":
            case "/pay":
                body = "{\"status\":0}";
                break;
            case "/index.html":
                type = "text/html; charset=utf-8";
                body = PAGE.replace("CITY", query.getOrDefault("city", "").replaceAll("[^0-9]", ""));
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }
}
