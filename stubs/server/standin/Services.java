// Stands in for the backend's local-services market: merchants and their services (stubs/server/data/services.tsv),
// zero-yuan test bookings and their progress, reviews, complaints, and the merchant's and platform's operator tools.
package standin;

import static standin.StandInServer.iso;
import static standin.StandInServer.json;
import static standin.StandInServer.route;
import static standin.StandInServer.text;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Accounts.User;
import standin.StandInServer.Call;
import standin.StandInServer.Reply;

final class Services {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd", Locale.ROOT)
            .withZone(ZoneId.of("Asia/Shanghai"));
    private static final Set<String> REASONS = Set.of("服务未按约履约", "沟通态度问题", "费用或描述不符",
            "宠物安全与照护问题", "其他问题");
    private static final Set<String> ANSWERS = Set.of("reviewing", "waiting_response", "resolved", "rejected");

    private static final class Service {
        String id, name, category, city, district, status, priceUnit, address, phone, hours, description;
        User merchant;
        boolean open, testBooking;
        /// A number, or JSONObject.NULL when the price is agreed with the merchant.
        Object priceFrom;
    }

    private static final class Order {
        final String id = StandInServer.newId();
        final long createdAt = System.currentTimeMillis();
        final User buyer;
        final Service service;
        final String number, scheduledAt, petId, petName, note;
        /// waiting_service, in_service, waiting_confirmation, completed or cancelled.
        String status = "waiting_service";
        final JSONArray evidence = new JSONArray();
        Review review;

        Order(User buyer, Service service, String number, String scheduledAt, String petId, String petName, String note) {
            this.buyer = buyer;
            this.service = service;
            this.number = number;
            this.scheduledAt = scheduledAt;
            this.petId = petId;
            this.petName = petName;
            this.note = note;
        }
    }

    private static final class Review {
        final String id = StandInServer.newId();
        final long createdAt = System.currentTimeMillis();
        final Order order;
        final int[] scores;
        final String body;
        String reply = "";

        Review(Order order, int[] scores, String body) {
            this.order = order;
            this.scores = scores;
            this.body = body;
        }
    }

    private static final class Complaint {
        final String id = StandInServer.newId();
        final long createdAt = System.currentTimeMillis();
        final User user;
        final Order order;
        final String number;
        /// The request's fields as sent: a resent request must carry the same ones.
        final JSONObject request;
        /// submitted, reviewing, waiting_response, resolved or rejected.
        String status = "submitted", resolution = "";
        long updatedAt = createdAt;

        Complaint(User user, Order order, String number, JSONObject request) {
            this.user = user;
            this.order = order;
            this.number = number;
            this.request = request;
        }
    }

    private static final Map<String, Service> SERVICES = new LinkedHashMap<>();
    private static final Map<String, Order> ORDERS = new LinkedHashMap<>();
    /// Orders by buyer id + " " + clientRequestId, and complaints by their user's id and request id.
    private static final Map<String, Order> ORDER_REQUESTS = new HashMap<>();
    private static final Map<String, Complaint> COMPLAINTS = new LinkedHashMap<>();
    private static final Map<String, Complaint> COMPLAINT_REQUESTS = new HashMap<>();
    private static long sequence;

    private Services() {
    }

    static void register() {
        load();
        route("GET", "/v1/services", call -> {
            call.user();
            JSONArray services = new JSONArray();
            for (Service service : SERVICES.values()) services.put(service(service));
            return json("services", services);
        });
        route("GET", "/v1/services/{serviceId}/reviews", call -> {
            call.user();
            Service service = service(call);
            JSONArray reviews = new JSONArray();
            List<Review> list = reviews(service);
            for (int index = list.size() - 1; index >= 0; index--) reviews.put(review(list.get(index)));
            return json("reviews", reviews);
        });
        route("POST", "/v1/services/{serviceId}/reviews", call -> {
            User user = call.user();
            Service service = service(call);
            Order order = ORDERS.get(text(call.body, "orderId"));
            if (order == null || order.buyer != user || order.service != service) throw new Reply(404, "not_found");
            if (!"completed".equals(order.status)) throw new Reply(409, "order_not_completed");
            if (order.review != null) throw new Reply(409, "review_exists");
            String[] keys = {"overallScore", "serviceScore", "environmentScore", "responseScore"};
            int[] scores = new int[keys.length];
            for (int index = 0; index < keys.length; index++) {
                Object score = call.body.opt(keys[index]);
                if (!(score instanceof Integer) || (Integer) score < 1 || (Integer) score > 5)
                    throw new Reply(400, "invalid_score");
                scores[index] = (Integer) score;
            }
            String body = text(call.body, "text");
            if (body.codePointCount(0, body.length()) > 1000) throw new Reply(400, "invalid_text");
            order.review = new Review(order, scores, body);
            return json("review", review(order.review));
        });

        route("POST", "/v1/orders", call -> {
            User user = call.user();
            JSONObject body = call.body;
            String requestId = text(body, "clientRequestId");
            if (requestId.isEmpty()) throw new Reply(400, "invalid_client_request_id");
            Order same = ORDER_REQUESTS.get(user.id + " " + requestId);
            if (same != null) return json("order", order(same, user));
            Service service = SERVICES.get(text(body, "serviceId"));
            if (service == null) throw new Reply(404, "not_found");
            // Only the free test bookings are open; paying for a service is not.
            if (!body.optBoolean("betaTestBooking") || body.optDouble("amount", -1) != 0)
                throw new Reply(409, "payment_not_configured");
            if (!service.open || !service.testBooking || !"approved".equals(service.status))
                throw new Reply(409, "service_not_available");
            Instant at;
            try {
                at = Instant.parse(text(body, "scheduledAt"));
            } catch (DateTimeParseException bad) {
                throw new Reply(400, "invalid_scheduled_at");
            }
            if (!at.isAfter(Instant.now())) throw new Reply(400, "service_time_must_be_future");
            // One booking a time slot: the merchant serves one pet at a time.
            for (Order other : ORDERS.values())
                if (other.service == service && !"cancelled".equals(other.status) && other.scheduledAt.equals(at.toString()))
                    throw new Reply(409, "service_slot_full");
            String petId = text(body, "petId"), petName = "";
            if (!petId.isEmpty()) {
                petName = petName(user, petId);
                if (petName == null) throw new Reply(404, "pet_not_found");
            }
            String note = text(body, "note");
            if (note.codePointCount(0, note.length()) > 500) throw new Reply(400, "invalid_note");
            Order order = new Order(user, service, number("SV"), at.toString(), petId, petName, note);
            ORDERS.put(order.id, order);
            ORDER_REQUESTS.put(user.id + " " + requestId, order);
            return json("order", order(order, user));
        });
        route("GET", "/v1/orders", call -> {
            User user = call.user();
            JSONArray orders = new JSONArray();
            List<Order> list = new ArrayList<>(ORDERS.values());
            for (int index = list.size() - 1; index >= 0; index--) {
                Order order = list.get(index);
                if (order.buyer == user || order.service.merchant == user) orders.put(order(order, user));
            }
            return json("orders", orders);
        });
        route("POST", "/v1/orders/{orderId}/cancel", call -> {
            User user = call.user();
            Order order = buyerOrder(call, user);
            if (!"waiting_service".equals(order.status)) throw new Reply(409, "order_not_cancellable");
            order.status = "cancelled";
            return json("order", order(order, user));
        });
        route("POST", "/v1/orders/{orderId}/confirm", call -> {
            User user = call.user();
            Order order = buyerOrder(call, user);
            if (!"waiting_confirmation".equals(order.status)) throw new Reply(409, "order_not_confirmable");
            order.status = "completed";
            return json("order", order(order, user));
        });

        route("POST", "/v1/complaints", call -> {
            User user = call.user();
            JSONObject body = call.body;
            String requestId = text(body, "clientRequestId");
            if (requestId.isEmpty()) throw new Reply(400, "invalid_client_request_id");
            JSONObject request = new JSONObject();
            for (String key : new String[]{"targetType", "targetId", "targetName", "orderId", "reason", "detail"})
                request.put(key, text(body, key));
            JSONArray keys = body.optJSONArray("evidenceObjectKeys");
            request.put("evidenceObjectKeys", keys == null ? new JSONArray() : keys);
            Complaint same = COMPLAINT_REQUESTS.get(user.id + " " + requestId);
            if (same != null) {
                // The same request sent again gets the same complaint; another one under its key is refused.
                if (!same.request.toString().equals(request.toString())) throw new Reply(409, "idempotency_key_conflict");
                return json("complaint", complaint(same));
            }
            Order order = ORDERS.get(request.getString("orderId"));
            if (order == null || order.buyer != user || !"order".equals(request.getString("targetType"))
                    || !order.id.equals(request.getString("targetId"))) throw new Reply(404, "not_found");
            if (!REASONS.contains(request.getString("reason"))) throw new Reply(400, "invalid_reason");
            String detail = request.getString("detail");
            if (detail.isEmpty() || detail.codePointCount(0, detail.length()) > 2000) throw new Reply(400, "invalid_detail");
            if (keys != null && keys.length() > 9) throw new Reply(400, "invalid_evidence");
            // Each photo must be an image this user uploaded; from now on it stays for the platform to see.
            for (int index = 0; keys != null && index < keys.length(); index++)
                Media.attach(user, keys.optString(index), "image");
            Complaint complaint = new Complaint(user, order, number("TS"), request);
            COMPLAINTS.put(complaint.id, complaint);
            COMPLAINT_REQUESTS.put(user.id + " " + requestId, complaint);
            return json("complaint", complaint(complaint));
        });
        route("GET", "/v1/complaints", call -> {
            User user = call.user();
            JSONArray complaints = new JSONArray();
            List<Complaint> list = new ArrayList<>(COMPLAINTS.values());
            for (int index = list.size() - 1; index >= 0; index--)
                if (list.get(index).user == user) complaints.put(complaint(list.get(index)));
            return json("complaints", complaints);
        });
        route("GET", "/v1/complaints/by-request/{clientRequestId}", call -> {
            Complaint complaint = COMPLAINT_REQUESTS.get(call.user().id + " " + call.value("clientRequestId"));
            return complaint == null ? new JSONObject() : json("complaint", complaint(complaint));
        });

        // The merchant's tools: every booking with its buyer, start and finish a service, proof photos, review replies,
        // and what the merchant's account was told.
        route("GET", "/_operator/service-orders", call -> {
            JSONArray orders = new JSONArray();
            for (Order order : ORDERS.values())
                orders.put(order(order, order.service.merchant).put("buyerId", order.buyer.id)
                        .put("merchantId", order.service.merchant.id));
            return json("orders", orders);
        });
        route("POST", "/_operator/service-start", call -> {
            Order order = operatorOrder(call, "waiting_service");
            order.status = "in_service";
            return json("order", order(order, order.service.merchant));
        });
        route("POST", "/_operator/service-finish", call -> {
            Order order = operatorOrder(call, "in_service");
            order.status = "waiting_confirmation";
            Social.notice(order.buyer.id, "order", "服务已完成，请确认", order.service.name + " 的服务已完成，请核对后确认",
                    json("orderId", order.id));
            return json("order", order(order, order.service.merchant));
        });
        route("POST", "/_operator/service-proof", call -> {
            Order order = operatorOrder(call, null);
            JSONArray keys = new JSONArray();
            for (String key : call.query("keys").split(",")) if (!key.isEmpty()) keys.put(key);
            if (keys.length() == 0) throw new Reply(400, "invalid_evidence");
            order.evidence.put(json("objectKeys", keys, "createdAt", iso(System.currentTimeMillis())));
            return json("order", order(order, order.service.merchant));
        });
        route("POST", "/_operator/review-reply", call -> {
            Order order = operatorOrder(call, null);
            if (order.review == null) throw new Reply(404, "not_found");
            if (call.query("text").trim().isEmpty()) throw new Reply(400, "invalid_text");
            order.review.reply = call.query("text").trim();
            return json("review", review(order.review));
        });
        // What a merchant's account has been told (friend requests to it among them), newest first.
        route("GET", "/_operator/merchant", call -> {
            User merchant = Accounts.user(call.query("id"));
            JSONArray notices = new JSONArray();
            for (int index = Social.NOTICES.size() - 1; index >= 0; index--)
                if (merchant.id.equals(Social.NOTICES.get(index).optString("userId"))) notices.put(Social.NOTICES.get(index));
            return json("id", merchant.id, "nickname", merchant.nickname, "notices", notices);
        });
        // The platform's tool: every complaint, and the answer to one.
        route("GET", "/_operator/complaints", call -> {
            JSONArray complaints = new JSONArray();
            for (Complaint complaint : COMPLAINTS.values())
                complaints.put(complaint(complaint).put("userId", complaint.user.id));
            return json("complaints", complaints);
        });
        route("POST", "/_operator/complaint-answer", call -> {
            Complaint complaint = COMPLAINTS.get(call.query("complaint"));
            if (complaint == null) throw new Reply(404, "not_found");
            if (!ANSWERS.contains(call.query("status"))) throw new Reply(400, "invalid_status");
            complaint.status = call.query("status");
            complaint.resolution = call.query("text").trim();
            complaint.updatedAt = System.currentTimeMillis();
            Social.notice(complaint.user.id, "complaint", "投诉处理进度已更新", "工单 " + complaint.number + " 有新的处理进度",
                    json("complaintId", complaint.id));
            return json("complaint", complaint(complaint));
        });
    }

    /// Reads the merchants and their services; each merchant is also a user of the stand-in.
    private static void load() {
        try {
            for (String line : Files.readAllLines(Paths.get("stubs/server/data/services.tsv"), StandardCharsets.UTF_8)) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] cells = line.split("\t", -1);
                Service service = new Service();
                service.id = cells[0];
                service.merchant = Accounts.USERS.get(cells[1]);
                if (service.merchant == null) {
                    service.merchant = new User(cells[1]);
                    service.merchant.nickname = cells[2];
                    Accounts.USERS.put(cells[1], service.merchant);
                }
                service.name = cells[3];
                service.category = cells[4];
                service.city = cells[5];
                service.district = cells[6];
                service.status = cells[7];
                service.open = Boolean.parseBoolean(cells[8]);
                service.testBooking = Boolean.parseBoolean(cells[9]);
                service.priceFrom = cells[10].isEmpty() ? JSONObject.NULL : Double.valueOf(cells[10]);
                service.priceUnit = cells[11];
                service.address = cells[12];
                service.phone = cells[13];
                service.hours = cells[14];
                service.description = cells[15];
                SERVICES.put(service.id, service);
            }
        } catch (java.io.IOException error) {
            throw new IllegalStateException("stubs/server/data/services.tsv", error);
        }
    }

    private static Service service(Call call) {
        Service service = SERVICES.get(call.id("serviceId"));
        if (service == null) throw new Reply(404, "not_found");
        return service;
    }

    private static Order buyerOrder(Call call, User user) {
        Order order = ORDERS.get(call.id("orderId"));
        if (order == null || order.buyer != user) throw new Reply(404, "not_found");
        return order;
    }

    /// The order named by ?order=, which must be in the given status when one is named.
    private static Order operatorOrder(Call call, String status) {
        Order order = ORDERS.get(call.query("order"));
        if (order == null) throw new Reply(404, "not_found");
        if (status != null && !status.equals(order.status)) throw new Reply(409, "order_status_changed");
        return order;
    }

    private static List<Review> reviews(Service service) {
        List<Review> reviews = new ArrayList<>();
        for (Order order : ORDERS.values()) if (order.service == service && order.review != null) reviews.add(order.review);
        return reviews;
    }

    /// A numbered reference: prefix, Beijing date, then a running number.
    private static String number(String prefix) {
        return prefix + DAY.format(Instant.now()) + String.format(Locale.ROOT, "%06d", ++sequence);
    }

    /// The name of the user's pet, or null when it is not one of theirs.
    private static String petName(User owner, String petId) {
        Feed.Pet pet = Feed.PETS.get(petId);
        return pet == null || pet.owner != owner ? null : pet.name;
    }

    private static JSONObject service(Service service) {
        List<Review> reviews = reviews(service);
        double sum = 0;
        for (Review review : reviews) sum += review.scores[0];
        return json("id", service.id, "name", service.name, "category", service.category, "city", service.city,
                "district", service.district, "status", service.status, "isOpen", service.open,
                "testBookingAvailable", service.testBooking, "priceFrom", service.priceFrom,
                "priceUnit", service.priceUnit, "reviewCount", reviews.size(),
                "rating", reviews.isEmpty() ? 0 : Math.round(sum * 10 / reviews.size()) / 10.0,
                "description", service.description, "address", service.address, "phone", service.phone,
                "operatingHours", service.hours,
                "provider", json("id", service.merchant.id, "nickname", service.merchant.nickname));
    }

    private static JSONObject order(Order order, User viewer) throws Exception {
        return json("id", order.id, "role", order.buyer == viewer ? "buyer" : "provider", "serviceId", order.service.id,
                "serviceName", order.service.name, "status", order.status, "isTestBooking", true, "amount", 0,
                "petId", order.petId, "petName", order.petName, "scheduledAt", order.scheduledAt, "note", order.note,
                "number", order.number, "reviewSubmitted", order.review != null,
                "evidence", new JSONArray(order.evidence.toString()), "createdAt", iso(order.createdAt));
    }

    private static JSONObject review(Review review) {
        return json("id", review.id, "orderId", review.order.id, "author_name", Social.nickname(review.order.buyer),
                "overall_score", review.scores[0], "service_score", review.scores[1],
                "environment_score", review.scores[2], "response_score", review.scores[3], "body", review.body,
                "merchant_reply", review.reply, "created_at", iso(review.createdAt));
    }

    private static JSONObject complaint(Complaint complaint) throws Exception {
        JSONObject request = complaint.request;
        return json("id", complaint.id, "status", complaint.status, "target_type", request.getString("targetType"),
                "target_id", request.getString("targetId"), "target_name", request.getString("targetName"),
                "order_id", complaint.order.id, "reference_number", complaint.number,
                "reason", request.getString("reason"), "detail", request.getString("detail"),
                "evidence_object_keys", new JSONArray(request.getJSONArray("evidenceObjectKeys").toString()),
                "resolution", complaint.resolution, "created_at", iso(complaint.createdAt),
                "updated_at", iso(complaint.updatedAt));
    }
}
