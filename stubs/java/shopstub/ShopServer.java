/*
 * Serveur de REMPLACEMENT du serveur de la boutique (le vrai ne peut pas être obtenu ici).
 * Petit serveur HTTP JSON (JDK HttpServer + Gson) qui répond aux appels d'ApiService sur
 * 127.0.0.1 : données de départ lues dans stubs/seed.json, état gardé en mémoire le temps qu'il
 * tourne, chaque réponse calculée depuis la requête et cet état. Il est aussi l'autorité de
 * licence et refuse toujours : license_active vaut toujours false.
 *
 * Lancement : java -cp <classes + gson> shopstub.ShopServer [port] [seed.json]
 */
package shopstub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Serves each exchange through the synchronized handle, so requests reach the shared state one at
 * a time. Login matches the form against the seed users and maps a random UUID token to the
 * username. Every other route needs a Bearer header naming a stored token, or it gets 401. Both
 * POST sales and sync/push go through record, which checks every product and the summed quantities
 * before changing any stock, so a refused sale changes no stock. Push also keeps each created
 * receipt by client_uuid and returns it as a duplicate on a repeat.
 */
public class ShopServer {

    private final HttpServer http;
    private final Gson gson = new Gson();
    private final JsonObject seed;
    private final Map<String, String> tokens = new HashMap<>();            // jeton → utilisateur
    private final Map<Integer, JsonObject> products = new LinkedHashMap<>(); // stock courant
    private final List<JsonObject> sales = new ArrayList<>();               // plus anciennes d'abord
    private final Map<String, JsonObject> receiptsByClientUuid = new HashMap<>();
    private int nextSaleId = 1;
    private int nextItemId = 1;

    /** Refus d'une vente (produit inconnu, stock insuffisant, session). */
    private static class Refused extends Exception {
        Refused(String message) {
            super(message);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/seed.json");
        System.out.println("Serveur de remplacement de la boutique : " + start(port, seed).baseUrl());
    }

    /** Démarre sur 127.0.0.1 ; port 0 = un port libre. */
    public static ShopServer start(int port, Path seedFile) throws IOException {
        String json = new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8);
        return new ShopServer(port, JsonParser.parseString(json).getAsJsonObject());
    }

    private ShopServer(int port, JsonObject seed) throws IOException {
        this.seed = seed;
        for (JsonElement p : seed.getAsJsonArray("products")) {
            products.put(p.getAsJsonObject().get("id").getAsInt(), p.getAsJsonObject().deepCopy());
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/", this::handle);
        http.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring("/api/".length());
            String route = ex.getRequestMethod() + " " + path;
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (route.equals("POST login")) {
                login(ex, query(body)); // formulaire url-encodé
                return;
            }
            String header = ex.getRequestHeaders().getFirst("Authorization");
            String cashier = header != null && header.startsWith("Bearer ")
                    ? tokens.get(header.substring("Bearer ".length())) : null;
            if (cashier == null) {
                send(ex, 401, message("Non authentifié"));
                return;
            }
            switch (route) {
                case "GET products":
                    send(ex, 200, gson.toJsonTree(products.values()));
                    break;
                case "POST sales":
                    createSale(ex, JsonParser.parseString(body).getAsJsonObject(), cashier);
                    break;
                case "GET sales":
                    send(ex, 200, salesHistory(query(ex.getRequestURI().getRawQuery())));
                    break;
                case "GET sync/pull":
                    send(ex, 200, pull());
                    break;
                case "POST sync/push":
                    send(ex, 200, push(JsonParser.parseString(body).getAsJsonObject(), cashier));
                    break;
                default:
                    send(ex, 404, message("Introuvable : " + route));
            }
        } catch (RuntimeException e) {
            send(ex, 400, message("Requête invalide : " + e.getMessage()));
        }
    }

    private void login(HttpExchange ex, Map<String, String> form) throws IOException {
        for (JsonElement u : seed.getAsJsonArray("users")) {
            JsonObject user = u.getAsJsonObject();
            if (user.get("username").getAsString().equals(form.get("username"))
                    && user.get("password").getAsString().equals(form.get("password"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, form.get("username"));
                JsonObject out = new JsonObject();
                out.addProperty("token", token);
                out.addProperty("role", user.get("role").getAsString());
                send(ex, 200, out);
                return;
            }
        }
        send(ex, 401, message("Identifiants incorrects"));
    }

    private void createSale(HttpExchange ex, JsonObject request, String cashier) throws IOException {
        int sessionId = request.has("cash_session_id") && !request.get("cash_session_id").isJsonNull()
                ? request.get("cash_session_id").getAsInt()
                : seed.getAsJsonObject("cash_session").get("id").getAsInt();
        try {
            JsonObject out = new JsonObject();
            out.addProperty("success", true);
            out.add("receipt", record(request.getAsJsonArray("items"), sessionId, cashier));
            send(ex, 200, out);
        } catch (Refused e) {
            send(ex, 422, message(e.getMessage()));
        }
    }

    /** Enregistre une vente : contrôle tout, puis décrémente le stock ; renvoie son reçu. */
    private JsonObject record(JsonArray items, int sessionId, String cashier) throws Refused {
        Map<Integer, Integer> needed = new HashMap<>();
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject();
            int productId = item.get("product_id").getAsInt();
            if (!products.containsKey(productId)) throw new Refused("Produit inconnu : " + productId);
            needed.merge(productId, item.get("quantity").getAsInt(), Integer::sum);
        }
        for (Map.Entry<Integer, Integer> n : needed.entrySet()) {
            JsonObject product = products.get(n.getKey());
            if (product.get("stock").getAsInt() < n.getValue()) {
                throw new Refused("Stock insuffisant pour " + product.get("name").getAsString());
            }
        }

        int saleId = nextSaleId++;
        String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        JsonArray saleItems = new JsonArray();
        JsonArray receiptItems = new JsonArray();
        double total = 0;
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject();
            JsonObject product = products.get(item.get("product_id").getAsInt());
            int quantity = item.get("quantity").getAsInt();
            boolean free = item.has("is_free") && item.get("is_free").getAsBoolean();
            double price = product.get("price").getAsDouble();
            double subtotal = free ? 0 : price * quantity;
            total += subtotal;
            product.addProperty("stock", product.get("stock").getAsInt() - quantity);

            JsonObject saleItem = new JsonObject();
            saleItem.addProperty("id", nextItemId++);
            saleItem.addProperty("sale_id", saleId);
            saleItem.addProperty("product_id", product.get("id").getAsInt());
            saleItem.addProperty("quantity", quantity);
            saleItem.addProperty("price", free ? 0 : price);
            saleItem.add("product", product.deepCopy());
            saleItems.add(saleItem);

            JsonObject receiptItem = new JsonObject();
            receiptItem.addProperty("product_id", product.get("id").getAsInt());
            receiptItem.addProperty("name", product.get("name").getAsString());
            receiptItem.addProperty("quantity", quantity);
            receiptItem.addProperty("unit_price", price);
            receiptItem.addProperty("subtotal", subtotal);
            receiptItem.addProperty("is_free", free);
            receiptItems.add(receiptItem);
        }

        String receiptNumber = String.format(Locale.ROOT, "V%06d", saleId);
        JsonObject sale = new JsonObject();
        sale.addProperty("id", saleId);
        sale.addProperty("receipt_number", receiptNumber);
        sale.addProperty("total_amount", total);
        sale.addProperty("cash_session_id", sessionId);
        sale.addProperty("cashier", cashier);
        sale.addProperty("created_at", now);
        sale.addProperty("updated_at", now);
        sale.add("items", saleItems);
        sales.add(sale);

        JsonObject receipt = new JsonObject();
        receipt.addProperty("sale_id", saleId);
        receipt.addProperty("receipt_number", receiptNumber);
        receipt.addProperty("date", now);
        receipt.addProperty("cashier", cashier);
        receipt.add("items", receiptItems);
        receipt.addProperty("total_amount", total);
        receipt.addProperty("total_amount_formatted", String.format(Locale.FRANCE, "%,.0f FCFA", total)
                .replace('\u202F', ' ').replace('\u00A0', ' '));
        return receipt;
    }

    /** Ventes les plus récentes d'abord ; date_debut et date_fin (AAAA-MM-JJ, UTC) incluses. */
    private JsonArray salesHistory(Map<String, String> query) {
        LocalDate from = query.containsKey("date_debut") ? LocalDate.parse(query.get("date_debut")) : null;
        LocalDate to = query.containsKey("date_fin") ? LocalDate.parse(query.get("date_fin")) : null;
        JsonArray out = new JsonArray();
        for (int i = sales.size() - 1; i >= 0; i--) {
            JsonObject sale = sales.get(i);
            LocalDate day = LocalDate.parse(sale.get("created_at").getAsString().substring(0, 10));
            if ((from == null || !day.isBefore(from)) && (to == null || !day.isAfter(to))) {
                out.add(sale);
            }
        }
        return out;
    }

    private JsonObject pull() {
        JsonObject out = new JsonObject();
        out.addProperty("server_time", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        out.add("products", gson.toJsonTree(products.values()));
        out.add("cash_session", seed.getAsJsonObject("cash_session"));
        JsonObject settings = seed.getAsJsonObject("settings").deepCopy();
        // Autorité de licence de remplacement : elle refuse toujours.
        settings.addProperty("license_active", false);
        out.add("settings", settings);
        out.add("product_offers", seed.getAsJsonArray("product_offers"));
        return out;
    }

    private JsonObject push(JsonObject request, String cashier) {
        JsonObject session = seed.getAsJsonObject("cash_session");
        JsonArray results = new JsonArray();
        for (JsonElement e : request.getAsJsonArray("sales")) {
            JsonObject sale = e.getAsJsonObject();
            String clientUuid = sale.get("client_uuid").getAsString();
            JsonObject result = new JsonObject();
            result.addProperty("client_uuid", clientUuid);
            if (receiptsByClientUuid.containsKey(clientUuid)) {
                result.addProperty("status", "duplicate");
                result.add("receipt", receiptsByClientUuid.get(clientUuid));
            } else {
                try {
                    int sessionId = sale.get("cash_session_id").getAsInt();
                    if (sessionId != session.get("id").getAsInt() || session.get("is_closed").getAsInt() != 0) {
                        throw new Refused("Session de caisse inconnue ou fermée : " + sessionId);
                    }
                    JsonObject receipt = record(sale.getAsJsonArray("items"), sessionId, cashier);
                    receiptsByClientUuid.put(clientUuid, receipt);
                    result.addProperty("status", "created");
                    result.add("receipt", receipt);
                } catch (Refused refused) {
                    result.addProperty("status", "error");
                    result.addProperty("message", refused.getMessage());
                }
            }
            results.add(result);
        }
        JsonObject out = new JsonObject();
        out.add("results", results);
        return out;
    }

    private static JsonObject message(String text) {
        JsonObject out = new JsonObject();
        out.addProperty("message", text);
        return out;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private void send(HttpExchange ex, int code, JsonElement json) throws IOException {
        byte[] bytes = gson.toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
