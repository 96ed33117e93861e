// Stands in for the backend's shop: the product catalog (from stubs/server/data/products.tsv) and its stock,
// each user's cart and shipping addresses, and product orders, which the staff place, ship and deliver.
package standin;

import static standin.StandInServer.iso;
import static standin.StandInServer.json;
import static standin.StandInServer.route;
import static standin.StandInServer.text;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Accounts.User;
import standin.StandInServer.Call;
import standin.StandInServer.Reply;

final class Shop {
    /// The address fields and their length limits.
    private static final String[] ADDRESS_FIELDS = {"recipient", "phone", "province", "city", "district", "detail"};
    private static final int[] ADDRESS_LIMITS = {64, 32, 64, 64, 64, 240};

    private static final class Product {
        String id, name, brand, category, status, description;
        BigDecimal price;
        int stock;
    }

    private static final class Line {
        int quantity;
        boolean selected;
    }

    private static final class Order {
        final String id = StandInServer.newId();
        final long createdAt = System.currentTimeMillis();
        final User buyer;
        String number, summary, status = "paid";
        BigDecimal total = BigDecimal.ZERO;
        JSONObject address;
        final JSONArray shipments = new JSONArray();

        Order(User buyer) {
            this.buyer = buyer;
        }
    }

    private static final Map<String, Product> PRODUCTS = new LinkedHashMap<>();
    /// Each user's cart by product id, and addresses by id, in the order they were added.
    private static final Map<String, LinkedHashMap<String, Line>> CARTS = new HashMap<>();
    private static final Map<String, LinkedHashMap<String, JSONObject>> ADDRESSES = new HashMap<>();
    /// Orders by id, oldest first.
    private static final Map<String, Order> ORDERS = new LinkedHashMap<>();
    private static int orderSequence;

    private Shop() {
    }

    static void register() {
        load();
        route("GET", "/v1/products", call -> {
            JSONArray products = new JSONArray();
            for (Product product : PRODUCTS.values()) products.put(product(product));
            return json("products", products);
        });
        route("GET", "/v1/products/{productId}", call -> json("product", product(call.id("productId"))));

        route("GET", "/v1/cart", call -> {
            JSONArray items = new JSONArray();
            for (Map.Entry<String, Line> entry : cart(call.user()).entrySet())
                items.put(json("product", product(entry.getKey()), "quantity", entry.getValue().quantity,
                        "selected", entry.getValue().selected));
            return json("items", items);
        });
        // Sets the quantity of one product (not adds to it), up to the stock and 99.
        route("PUT", "/v1/cart", call -> {
            User user = call.user();
            Product product = PRODUCTS.get(text(call.body, "productId"));
            if (product == null || !"active".equals(product.status)) throw new Reply(409, "product_not_available");
            Object quantity = call.body.opt("quantity");
            if (!(quantity instanceof Integer) || (Integer) quantity < 1) throw new Reply(400, "invalid_quantity");
            if ((Integer) quantity > Math.min(product.stock, 99)) throw new Reply(409, "insufficient_stock");
            Line line = cart(user).computeIfAbsent(product.id, key -> new Line());
            line.quantity = (Integer) quantity;
            line.selected = call.body.optBoolean("selected", true);
            return new JSONObject();
        });
        route("DELETE", "/v1/cart", call -> {
            cart(call.user()).remove(text(call.body, "productId"));
            return new JSONObject();
        });

        route("GET", "/v1/addresses", call -> {
            JSONArray addresses = new JSONArray();
            for (JSONObject address : addresses(call.user()).values()) addresses.put(address);
            return json("addresses", addresses);
        });
        route("POST", "/v1/addresses", call -> {
            Map<String, JSONObject> addresses = addresses(call.user());
            JSONObject address = json("id", StandInServer.newId(), "isDefault", false);
            for (int index = 0; index < ADDRESS_FIELDS.length; index++) address.put(ADDRESS_FIELDS[index], "");
            edit(address, call.body, true);
            addresses.put(address.getString("id"), address);
            // The first address is the default one until another is made default.
            if (call.body.optBoolean("isDefault") || defaultAddress(addresses) == null) makeDefault(addresses, address);
            return json("address", address);
        });
        route("PATCH", "/v1/addresses/{addressId}", call -> {
            Map<String, JSONObject> addresses = addresses(call.user());
            JSONObject address = addresses.get(call.id("addressId"));
            if (address == null) throw new Reply(404, "not_found");
            edit(address, call.body, false);
            if (call.body.optBoolean("isDefault")) makeDefault(addresses, address);
            return json("address", address);
        });
        route("DELETE", "/v1/addresses/{addressId}", call -> {
            Map<String, JSONObject> addresses = addresses(call.user());
            JSONObject address = addresses.remove(call.id("addressId"));
            if (address == null) throw new Reply(404, "not_found");
            // Past orders keep their own copy; the oldest address left takes over as default.
            if (address.getBoolean("isDefault") && !addresses.isEmpty())
                makeDefault(addresses, addresses.values().iterator().next());
            return new JSONObject();
        });

        route("GET", "/v1/product-orders", call -> {
            User user = call.user();
            List<Order> mine = new ArrayList<>();
            for (Order order : ORDERS.values()) if (order.buyer == user) mine.add(0, order);
            JSONArray orders = new JSONArray();
            for (Order order : mine) orders.put(order(order));
            return json("orders", orders);
        });
        route("POST", "/v1/product-orders/{orderId}/confirm-receipt", call -> {
            Order order = ORDERS.get(call.id("orderId"));
            if (order == null || order.buyer != call.user()) throw new Reply(404, "not_found");
            if (!"shipped".equals(order.status) && !"delivered".equals(order.status))
                throw new Reply(409, "invalid_order_status");
            order.status = "completed";
            return json("order", order(order));
        });

        // Staff: an order for a user, paid elsewhere; items=<product id>[:<quantity>],... shipped to the default address.
        route("POST", "/_operator/product-orders", call -> {
            User user = Accounts.user(call.query("user"));
            JSONObject address = defaultAddress(addresses(user));
            if (address == null) throw new Reply(409, "address_required");
            Map<Product, Integer> items = new LinkedHashMap<>();
            for (String item : call.query("items").split(",")) {
                String[] parts = item.trim().split(":");
                Product product = PRODUCTS.get(parts[0]);
                if (product == null || !"active".equals(product.status)) throw new Reply(409, "product_not_available");
                int quantity;
                try {
                    quantity = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
                } catch (NumberFormatException bad) {
                    quantity = 0;
                }
                if (quantity < 1) throw new Reply(400, "invalid_quantity");
                items.merge(product, quantity, Integer::sum);
            }
            for (Map.Entry<Product, Integer> item : items.entrySet())
                if (item.getValue() > item.getKey().stock) throw new Reply(409, "insufficient_stock");
            Order order = new Order(user);
            List<String> names = new ArrayList<>();
            for (Map.Entry<Product, Integer> item : items.entrySet()) {
                item.getKey().stock -= item.getValue();
                order.total = order.total.add(item.getKey().price.multiply(BigDecimal.valueOf(item.getValue())));
                names.add(item.getKey().name + " × " + item.getValue());
            }
            order.summary = String.join("、", names);
            order.number = "PO" + LocalDate.now(ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.BASIC_ISO_DATE)
                    + String.format(Locale.ROOT, "%06d", ++orderSequence);
            order.address = new JSONObject(address, ADDRESS_FIELDS);
            ORDERS.put(order.id, order);
            return json("order", order(order));
        });
        route("POST", "/_operator/product-orders/{orderId}/ship", call -> {
            Order order = staffOrder(call);
            String carrier = call.query("carrier").trim(), number = call.query("tracking").trim();
            if (carrier.isEmpty() || number.isEmpty()) throw new Reply(400, "invalid_shipment");
            if (!"paid".equals(order.status) && !"shipped".equals(order.status))
                throw new Reply(409, "invalid_order_status");
            order.shipments.put(json("carrier", carrier, "tracking_number", number,
                    "shipped_at", iso(System.currentTimeMillis())));
            order.status = "shipped";
            Notifications.create(order.buyer.id, "order", "商品订单已发货", order.summary + " · " + carrier + " " + number, json("productOrderId", order.id));
            return json("order", order(order));
        });
        route("POST", "/_operator/product-orders/{orderId}/deliver", call -> {
            Order order = staffOrder(call);
            if (!"shipped".equals(order.status)) throw new Reply(409, "invalid_order_status");
            order.status = "delivered";
            Notifications.create(order.buyer.id, "order", "商品订单已送达", order.summary, json("productOrderId", order.id));
            return json("order", order(order));
        });
    }

    /// Reads the catalog file: tab-separated id, name, brand, category, price, stock, status, description.
    private static void load() {
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get("stubs/server/data/products.tsv"), StandardCharsets.UTF_8);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] fields = line.split("\t", -1);
            Product product = new Product();
            product.id = fields[0];
            product.name = fields[1];
            product.brand = fields[2];
            product.category = fields[3];
            product.price = new BigDecimal(fields[4]);
            product.stock = Integer.parseInt(fields[5]);
            product.status = fields[6];
            product.description = fields[7];
            PRODUCTS.put(product.id, product);
        }
    }

    private static JSONObject product(String id) {
        Product product = PRODUCTS.get(id);
        if (product == null) throw new Reply(404, "not_found");
        return product(product);
    }

    private static JSONObject product(Product product) {
        return json("id", product.id, "name", product.name, "brand", product.brand, "category", product.category,
                "price", product.price, "stock", product.stock, "status", product.status,
                "description", product.description);
    }

    private static JSONObject order(Order order) {
        return json("id", order.id, "order_number", order.number, "status", order.status,
                "item_summary", order.summary, "total_amount", order.total, "shipping_address", order.address,
                "shipments", order.shipments, "created_at", iso(order.createdAt));
    }

    private static Order staffOrder(Call call) {
        Order order = ORDERS.get(call.id("orderId"));
        if (order == null) throw new Reply(404, "not_found");
        return order;
    }

    private static LinkedHashMap<String, Line> cart(User user) {
        return CARTS.computeIfAbsent(user.id, key -> new LinkedHashMap<>());
    }

    private static LinkedHashMap<String, JSONObject> addresses(User user) {
        return ADDRESSES.computeIfAbsent(user.id, key -> new LinkedHashMap<>());
    }

    /// Copies the address fields the body has (all of them when new), each non-blank and within its limit.
    private static void edit(JSONObject address, JSONObject body, boolean all) throws Exception {
        for (int index = 0; index < ADDRESS_FIELDS.length; index++) {
            String value = text(body, ADDRESS_FIELDS[index]);
            if ((all || body.has(ADDRESS_FIELDS[index]))
                    && (value.isEmpty() || value.codePointCount(0, value.length()) > ADDRESS_LIMITS[index]))
                throw new Reply(400, "invalid_address");
        }
        for (String key : ADDRESS_FIELDS) if (body.has(key)) address.put(key, text(body, key));
    }

    private static JSONObject defaultAddress(Map<String, JSONObject> addresses) {
        for (JSONObject address : addresses.values()) if (address.optBoolean("isDefault")) return address;
        return null;
    }

    private static void makeDefault(Map<String, JSONObject> addresses, JSONObject chosen) throws Exception {
        for (JSONObject address : addresses.values()) address.put("isDefault", address == chosen);
    }
}
