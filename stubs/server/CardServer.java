/*
 * Stand-in for the app's server, run here by the start and the tests: a small HTTP server on
 * 127.0.0.1 that lists prepaid cards (index=-8) and issues them (index=-9) from a card stock file
 * (stubs/cards.txt), kept in memory while it runs, and totals the cost it charges for them.
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardServer {
    private final HttpServer http;
    /** The stock file's first line names its columns; each further line is one kind of card. */
    private final List<String> columns;
    private final List<String[]> stock = new ArrayList<>();
    /** The total cost of the cards issued so far. */
    private double charged;

    public CardServer(Path stockFile) throws IOException {
        List<String> lines = Files.readAllLines(stockFile);
        columns = Arrays.asList(lines.get(0).split("\\|"));
        for (String line : lines.subList(1, lines.size())) {
            stock.add(line.split("\\|", -1));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            byte[] body = answer(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized double charged() {
        return charged;
    }

    /** Values are read raw: Base64 ones may hold '+', '/' and '='. */
    private synchronized String answer(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        switch (params.getOrDefault("index", "")) {
            case "-8":
                return list(decode(params.get("query")), decode(params.get("header")).trim().split("\\s+"));
            case "-9":
                return issue(Integer.parseInt(params.get("_quentity")), params.get("_opt_id"),
                        params.get("_amount"), params.get("_type_id"), params.get("_cost"));
            default:
                return "Unknown request.";
        }
    }

    private static String decode(String base64) {
        return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    /**
     * Answers "CALL sp_select_prepaid_card(...)": its sixth argument is the card type (null or 0
     * for all types), its last the most rows to answer. Each value is sent as its character codes
     * joined by '-'.
     */
    private String list(String call, String[] header) {
        String[] args = call.substring(call.indexOf('(') + 1, call.lastIndexOf(')')).split(",");
        String type = args[5].trim();
        int limit = Integer.parseInt(args[args.length - 1].trim());
        StringBuilder xml = new StringBuilder();
        int rows = 0;
        for (String[] card : stock) {
            if (rows == limit) {
                break;
            }
            if (type.equals("null") || type.equals("0") || type.equals(value(card, "type_id"))) {
                xml.append("<info>");
                for (String name : header) {
                    xml.append('<').append(name).append('>').append(codes(value(card, name)))
                            .append("</").append(name).append('>');
                }
                xml.append("</info>");
                rows++;
            }
        }
        return rows == 0 ? "0" : "<all_info>" + xml + "</all_info>";
    }

    private String issue(int quantity, String optId, String amount, String typeId, String cost) {
        for (String[] card : stock) {
            if (value(card, "opt_id").equals(optId) && value(card, "amount").equals(amount)
                    && value(card, "type_id").equals(typeId)) {
                int left = Integer.parseInt(value(card, "stock"));
                if (left < quantity) {
                    return "Only " + left + " of these cards are left: none issued.";
                }
                card[columns.indexOf("stock")] = String.valueOf(left - quantity);
                charged += Double.parseDouble(cost);
                return "success: " + quantity + " cards issued.";
            }
        }
        return "No such card in stock.";
    }

    private String value(String[] card, String column) {
        int i = columns.indexOf(column);
        return i < 0 ? "" : card[i];
    }

    private static String codes(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            out.append(out.length() == 0 ? "" : "-").append((int) c);
        }
        return out.toString();
    }
}
