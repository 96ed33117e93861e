// Stands in for the backend's privacy, identity and provider-enrollment services: data exports, account
// deletion, real-name verification and provider applications; operator endpoints act as their staff.
package standin;

import static standin.StandInServer.iso;
import static standin.StandInServer.json;
import static standin.StandInServer.route;
import static standin.StandInServer.text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Accounts.User;
import standin.Feed.Pet;
import standin.StandInServer.Call;
import standin.StandInServer.Reply;

final class Compliance {
    static final String DELETION_PHRASE = "删除我的猫屿狗账号";
    private static final long EXPORT_MS = 7 * 24 * 3_600_000L;
    private static final long ACCESS_URL_MS = 15 * 60 * 1000L;
    private static final Set<String> APPLICANT_TYPES = Set.of("商家/门店", "个人服务者", "救助/领养机构");
    private static final Set<String> PET_KINDS = Set.of("猫咪", "狗狗", "其他");
    private static final Set<String> PET_SIZES = Set.of("小型", "中型", "大型");
    private static final Set<String> REVIEW_RESULTS = Set.of("reviewing", "approved", "rejected", "needs_supplement", "suspended");
    private static final Set<String> IDENTITY_RESULTS = Set.of("verified", "failed", "rejected", "expired");

    /// A privacy request: a data export or an account deletion.
    private static final class Request {
        final String id = StandInServer.newId();
        final User user;
        final String type;
        final long requestedAt = System.currentTimeMillis();
        String status = "requested";
        long availableUntil;
        JSONObject file;
        /// Access-url tokens of a ready export and when each lapses.
        final Map<String, Long> tokens = new HashMap<>();

        Request(User user, String type) {
            this.user = user;
            this.type = type;
        }
    }

    private static final class Verification {
        final String id = StandInServer.newId();
        String status = "pending";
    }

    private static final List<Request> REQUESTS = new ArrayList<>();
    private static final Map<String, Verification> VERIFICATIONS = new HashMap<>();
    /// Provider applications by user id, as last posted, with status, reviewerNote and updatedAt.
    private static final Map<String, JSONObject> APPLICATIONS = new HashMap<>();
    private static long lastUpdate;

    private Compliance() {
    }

    static void register() {
        route("POST", "/v1/privacy/data-export", call -> {
            User user = call.user();
            Request open = null;
            for (Request request : REQUESTS)
                if (request.user == user && "data_export".equals(request.type) && "requested".equals(request.status)) open = request;
            if (open == null) REQUESTS.add(open = new Request(user, "data_export"));
            return json("request", request(open));
        });
        route("GET", "/v1/privacy/requests", call -> {
            User user = call.user();
            JSONArray requests = new JSONArray();
            for (int index = REQUESTS.size() - 1; index >= 0; index--)
                if (REQUESTS.get(index).user == user) requests.put(request(REQUESTS.get(index)));
            return json("requests", requests);
        });
        route("POST", "/v1/privacy/data-export/{requestId}/access-url", call -> {
            Request request = own(call, call.id("requestId"));
            long now = System.currentTimeMillis();
            if (!"data_export".equals(request.type)) throw new Reply(404, "not_found");
            if (!"ready".equals(status(request))) throw new Reply(409, "export_not_ready");
            String token = StandInServer.token();
            request.tokens.values().removeIf(until -> until <= now);
            request.tokens.put(token, Math.min(now + ACCESS_URL_MS, request.availableUntil));
            return json("accessUrl", "https://" + StandInServer.HOST + "/v1/privacy/exports/" + request.id + "?token=" + token,
                    "expiresAt", iso(request.tokens.get(token)));
        });
        // The export file itself, opened in a browser through its access URL (no bearer token).
        route("GET", "/v1/privacy/exports/{requestId}", call -> {
            Request found = null;
            for (Request request : REQUESTS) if (request.id.equals(call.id("requestId"))) found = request;
            Long until = found == null ? null : found.tokens.get(call.query("token"));
            if (until == null || until <= System.currentTimeMillis() || !"ready".equals(status(found)))
                throw new Reply(403, "access_url_expired");
            return found.file;
        });

        route("GET", "/v1/privacy/account-deletion", call -> {
            Request pending = deletion(call.user());
            if (pending == null) throw new Reply(404, "not_found");
            return json("request", request(pending));
        });
        route("POST", "/v1/privacy/account-deletion", call -> {
            User user = call.user();
            if (!DELETION_PHRASE.equals(text(call.body, "confirmation")))
                throw new Reply(400, "account_deletion_confirmation_required");
            if (deletion(user) != null) throw new Reply(409, "account_deletion_pending");
            Request request = new Request(user, "account_deletion");
            REQUESTS.add(request);
            return json("request", request(request));
        });
        route("POST", "/v1/privacy/requests/{requestId}/cancel", call -> {
            Request request = own(call, call.id("requestId"));
            if (!"requested".equals(request.status)) throw new Reply(409, "request_not_cancellable");
            request.status = "cancelled";
            return json("request", request(request));
        });

        route("GET", "/v1/identity/verifications/me", call -> json("verification", verification(call.user())));
        route("POST", "/v1/identity/verifications", call -> {
            User user = call.user();
            Verification current = VERIFICATIONS.get(user.id);
            // A running or passed verification stays; a failed, rejected or expired one is started again.
            if (current == null || !Set.of("pending", "verified").contains(current.status))
                VERIFICATIONS.put(user.id, new Verification());
            return json("verification", verification(user));
        });
        // The verification provider's page that launchUrl opens in the browser.
        route("GET", "/v1/identity/sessions/{verificationId}", call -> {
            for (Verification verification : VERIFICATIONS.values())
                if (verification.id.equals(call.id("verificationId"))) return json("status", verification.status);
            throw new Reply(404, "not_found");
        });

        route("GET", "/v1/provider-applications/me", call -> {
            JSONObject application = APPLICATIONS.get(call.user().id);
            return json("application", application == null ? JSONObject.NULL : application);
        });
        route("POST", "/v1/provider-applications", call -> {
            User user = call.user();
            JSONObject saved = APPLICATIONS.get(user.id);
            String status = saved == null ? "" : saved.optString("status");
            if ("approved".equals(status)) throw new Reply(409, "provider_already_approved");
            if ("suspended".equals(status)) throw new Reply(403, "provider_suspended");
            if ("submitted".equals(status) || "reviewing".equals(status)) throw new Reply(409, "provider_application_under_review");
            // The form must have been built from the application as it is now.
            String expected = text(call.body, "expectedUpdatedAt");
            if (saved == null ? !expected.isEmpty() : !saved.optString("updatedAt").equals(expected))
                throw new Reply(409, "provider_application_stale");
            JSONObject application = application(call.body);
            if ("个人服务者".equals(application.optString("applicantType"))) {
                Verification verification = VERIFICATIONS.get(user.id);
                if (verification == null || !"verified".equals(verification.status))
                    throw new Reply(403, "identity_verification_required");
            }
            APPLICATIONS.put(user.id, application.put("status", "submitted").put("reviewerNote", "").put("updatedAt", updatedAt()));
            return json("application", application);
        });

        // Staff finish a user's data exports that are still being made.
        route("POST", "/_operator/export-ready", call -> {
            User user = Accounts.user(call.query("user"));
            int count = 0;
            for (Request request : REQUESTS) {
                if (request.user != user || !"data_export".equals(request.type) || !"requested".equals(request.status)) continue;
                request.status = "ready";
                request.availableUntil = System.currentTimeMillis() + EXPORT_MS;
                request.file = exportFile(user);
                count++;
            }
            return json("userId", user.id, "ready", count);
        });
        // The verification provider reports the result of a user's running verification.
        route("POST", "/_operator/identity", call -> {
            User user = Accounts.user(call.query("user"));
            Verification verification = VERIFICATIONS.get(user.id);
            String result = call.query("result").isEmpty() ? "verified" : call.query("result");
            if (!IDENTITY_RESULTS.contains(result)) throw new Reply(400, "invalid_result");
            if (verification == null || !"pending".equals(verification.status)) throw new Reply(409, "no_pending_verification");
            verification.status = result;
            return json("userId", user.id, "verification", verification(user));
        });
        // Staff review a user's provider application.
        route("POST", "/_operator/provider-review", call -> {
            User user = Accounts.user(call.query("user"));
            JSONObject application = APPLICATIONS.get(user.id);
            String result = call.query("result");
            if (!REVIEW_RESULTS.contains(result)) throw new Reply(400, "invalid_result");
            if (application == null) throw new Reply(404, "not_found");
            application.put("status", result).put("reviewerNote", call.query("note").trim()).put("updatedAt", updatedAt());
            return json("userId", user.id, "application", application);
        });
    }

    private static JSONObject request(Request request) {
        return json("id", request.id, "request_type", request.type, "status", status(request),
                "requested_at", iso(request.requestedAt),
                "available_until", request.availableUntil == 0 ? null : iso(request.availableUntil));
    }

    /// A ready export past its time counts as expired.
    private static String status(Request request) {
        return "ready".equals(request.status) && request.availableUntil <= System.currentTimeMillis() ? "expired" : request.status;
    }

    private static Request own(Call call, String id) {
        User user = call.user();
        for (Request request : REQUESTS) if (request.id.equals(id) && request.user == user) return request;
        throw new Reply(404, "not_found");
    }

    /// The user's deletion request in its cooling-off period, or null.
    private static Request deletion(User user) {
        for (Request request : REQUESTS)
            if (request.user == user && "account_deletion".equals(request.type) && "requested".equals(request.status)) return request;
        return null;
    }

    private static Object verification(User user) {
        Verification verification = VERIFICATIONS.get(user.id);
        if (verification == null) return JSONObject.NULL;
        return json("id", verification.id, "status", verification.status, "providerConfigured", true,
                "launchUrl", "pending".equals(verification.status)
                        ? "https://" + StandInServer.HOST + "/v1/identity/sessions/" + verification.id : "");
    }

    /// Whether the user has passed real-name verification (other areas ask before publishing).
    static boolean verified(User user) {
        return VERIFICATIONS.containsKey(user.id) && "verified".equals(VERIFICATIONS.get(user.id).status);
    }

    /// What the user's data export holds: the profile, pets with their health records, and privacy requests.
    private static JSONObject exportFile(User user) {
        JSONArray pets = new JSONArray();
        for (Pet pet : Feed.PETS.values()) {
            if (pet.owner != user) continue;
            pets.put(json("id", pet.id, "name", pet.name, "kind", pet.kind, "breed", pet.breed, "gender", pet.gender,
                    "birthday", pet.birthday, "healthRecords", PetHealth.export(pet)));
        }
        JSONArray requests = new JSONArray();
        for (Request request : REQUESTS) if (request.user == user) requests.put(request(request));
        return json("exportedAt", iso(System.currentTimeMillis()),
                "profile", json("id", user.id, "account", user.account, "phone", user.phone, "nickname", user.nickname,
                        "gender", user.gender, "city", user.city, "bio", user.bio, "createdAt", iso(user.createdAt)),
                "pets", pets, "privacyRequests", requests);
    }

    /// Checks a posted application and keeps the fields the form reads back.
    private static JSONObject application(JSONObject body) throws Exception {
        String type = text(body, "applicantType");
        boolean individual = "个人服务者".equals(type), rescue = "救助/领养机构".equals(type);
        if (!APPLICANT_TYPES.contains(type)) throw new Reply(400, "invalid_applicant_type");
        for (String key : new String[]{"displayName", "city", "district", "address", "introduction"})
            if (text(body, key).isEmpty()) throw new Reply(400, "invalid_" + key);
        if (digits(text(body, "phone")) < 8) throw new Reply(400, "invalid_phone");
        if ((individual || rescue) && digits(text(body, "emergencyContact")) < 8) throw new Reply(400, "invalid_emergency_contact");
        if (individual && (text(body, "availableTime").isEmpty() || text(body, "experience").length() < 10))
            throw new Reply(400, "invalid_experience");
        if (!individual && !rescue && text(body, "operatingHours").isEmpty()) throw new Reply(400, "invalid_operating_hours");
        int radius = body.optInt("serviceRadiusKM", -1);
        if (radius < 0 || radius > 100) throw new Reply(400, "invalid_service_radius");
        JSONArray kinds = strings(body, "petKinds", PET_KINDS), sizes = strings(body, "petSizes", PET_SIZES);
        JSONArray categories = strings(body, "serviceCategories", null);
        if (kinds.length() == 0 || individual && sizes.length() == 0) throw new Reply(400, "invalid_pet_kinds");
        if (!rescue && categories.length() == 0) throw new Reply(400, "invalid_service_categories");
        JSONObject documents = body.optJSONObject("documentKeys");
        String[] slots = individual ? new String[]{"profilePhoto", "insuranceProof"}
                : rescue ? new String[]{"venuePhoto", "organizationCertificate"}
                : new String[]{"venuePhoto", "businessLicense", "industryQualification", "insuranceProof"};
        JSONObject keys = new JSONObject();
        for (String slot : slots) {
            String key = documents == null ? "" : text(documents, slot);
            if (key.isEmpty()) throw new Reply(400, "missing_document_" + slot);
            keys.put(slot, key);
        }
        if (!rescue && !body.optBoolean("payoutAccountConfigured")) throw new Reply(400, "payout_account_required");
        for (String rule : new String[]{"acceptedServiceRules", "acceptedEscrowRules", "acceptedPrivacyRules"})
            if (!body.optBoolean(rule)) throw new Reply(400, "rules_not_accepted");
        JSONObject application = new JSONObject();
        for (String key : new String[]{"applicantType", "displayName", "phone", "emergencyContact", "city", "district",
                "address", "introduction", "operatingHours", "availableTime", "experience"})
            application.put(key, text(body, key));
        return application.put("serviceRadiusKM", radius).put("petKinds", kinds).put("petSizes", sizes)
                .put("serviceCategories", categories).put("documentKeys", keys)
                .put("payoutAccountConfigured", body.optBoolean("payoutAccountConfigured"));
    }

    /// A list of non-empty strings, each one of {@code allowed} when given.
    private static JSONArray strings(JSONObject body, String key, Set<String> allowed) {
        JSONArray values = body.optJSONArray(key), out = new JSONArray();
        for (int index = 0; values != null && index < values.length(); index++) {
            Object value = values.opt(index);
            if (!(value instanceof String) || ((String) value).trim().isEmpty()
                    || allowed != null && !allowed.contains(((String) value).trim())) throw new Reply(400, "invalid_" + key);
            out.put(((String) value).trim());
        }
        return out;
    }

    private static int digits(String value) {
        return value.replaceAll("\\D", "").length();
    }

    /// A new updatedAt for every change, later than the one before.
    private static String updatedAt() {
        lastUpdate = Math.max(System.currentTimeMillis(), lastUpdate + 1);
        return iso(lastUpdate);
    }
}
