// Stands in for the backend's pet health service: health records, the pet pass (QR, collar, lost mode),
// hospital access grants and scans, finder reports; operator endpoints act as the hospitals and finders.
package standin;

import static standin.StandInServer.iso;
import static standin.StandInServer.json;
import static standin.StandInServer.route;
import static standin.StandInServer.text;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Accounts.User;
import standin.Feed.Pet;
import standin.StandInServer.Call;
import standin.StandInServer.Reply;

final class PetHealth {
    private static final Set<String> TYPES = Set.of("vaccine", "deworming", "checkup", "weight", "visit", "growth");
    private static final Set<Integer> DURATIONS = Set.of(24, 168, 720);
    /// The service's days are Beijing days, as the app's forms count them.
    private static final ZoneId CHINA = ZoneId.of("Asia/Shanghai");
    private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private static final class HealthRecord {
        final String id = StandInServer.newId();
        final long createdAt = System.currentTimeMillis();
        String type, title, recordedOn, nextDueOn = "", clinic, note, providerName = "";
        Double weightKG, temperatureC;
        boolean allergyAlert;
    }

    private static final class Grant {
        final String id = StandInServer.newId();
        final String providerName;
        String status = "pending";
        long expiresAt;

        Grant(String providerName) {
            this.providerName = providerName;
        }

        /// An active grant past its end counts as expired.
        String status() {
            return "active".equals(status) && expiresAt <= System.currentTimeMillis() ? "expired" : status;
        }
    }

    private static final class Pass {
        final Pet pet;
        final String code;
        String collarTagId;
        boolean lostMode;
        String lostNote = "";
        final List<Grant> grants = new ArrayList<>();
        /// Newest first, as the app shows them.
        final List<JSONObject> reports = new ArrayList<>();
        final List<JSONObject> scans = new ArrayList<>();

        Pass(Pet pet, String code) {
            this.pet = pet;
            this.code = code;
        }
    }

    /// Records per pet id, newest first.
    private static final Map<String, List<HealthRecord>> RECORDS = new HashMap<>();
    private static final Map<String, Pass> PASSES = new HashMap<>();
    private static final Map<String, Pass> BY_CODE = new HashMap<>();

    private PetHealth() {
    }

    static void register() {
        route("GET", "/v1/pets/{petId}/health-records", call -> {
            return json("records", export(ownPet(call)));
        });
        route("POST", "/v1/pets/{petId}/health-records", call -> {
            Pet pet = ownPet(call);
            JSONObject body = call.body;
            HealthRecord record = new HealthRecord();
            record.type = text(body, "type");
            record.title = text(body, "title");
            record.recordedOn = text(body, "recordedOn");
            record.clinic = text(body, "clinic");
            record.note = text(body, "note");
            if (!TYPES.contains(record.type)) throw new Reply(400, "invalid_record_type");
            if (record.title.isEmpty() || length(record.title) > 80) throw new Reply(400, "invalid_title");
            if (!pastDay(record.recordedOn)) throw new Reply(400, "invalid_recorded_on");
            if (length(record.clinic) > 80 || length(record.note) > 300) throw new Reply(400, "invalid_text");
            Object weight = body.opt("weightKG");
            if (weight != null && !(weight instanceof Number && ((Number) weight).doubleValue() >= 0.01
                    && ((Number) weight).doubleValue() <= 300)) throw new Reply(400, "invalid_weight");
            if (weight == null && "weight".equals(record.type)) throw new Reply(400, "invalid_weight");
            record.weightKG = weight == null ? null : ((Number) weight).doubleValue();
            add(pet, record);
            return json("record", record(record));
        });
        route("DELETE", "/v1/pets/{petId}/health-records/{recordId}", call -> {
            List<HealthRecord> records = records(ownPet(call));
            String id = call.id("recordId");
            for (HealthRecord record : records) {
                if (!record.id.equals(id)) continue;
                // What a hospital wrote stays: it is the clinic's record, not the owner's.
                if (!record.providerName.isEmpty()) throw new Reply(403, "clinical_record_immutable");
                records.remove(record);
                return new JSONObject();
            }
            throw new Reply(404, "not_found");
        });

        route("GET", "/v1/pets/{petId}/pass", call -> passView(pass(ownPet(call))));
        route("POST", "/v1/pets/{petId}/pass/collar", call -> {
            Pass pass = pass(ownPet(call));
            JSONObject body = call.body;
            String tag = text(body, "collarTagId"), note = text(body, "lostNote");
            boolean clear = body.optBoolean("clearCollar");
            if (!clear && (tag.isEmpty() || length(tag) > 64)) throw new Reply(400, "invalid_collar_tag");
            if (length(note) > 200) throw new Reply(400, "invalid_lost_note");
            if (!clear) for (Pass other : PASSES.values())
                if (other != pass && tag.equalsIgnoreCase(other.collarTagId)) throw new Reply(409, "collar_tag_already_bound");
            pass.collarTagId = clear ? null : tag;
            pass.lostMode = body.optBoolean("lostMode");
            pass.lostNote = note;
            return passView(pass);
        });
        route("POST", "/v1/pets/{petId}/pass/grants/{grantId}/approve", call -> {
            Pass pass = pass(ownPet(call));
            Grant grant = grant(call, pass);
            int hours = call.body.optInt("durationHours");
            if (!DURATIONS.contains(hours)) throw new Reply(400, "invalid_duration");
            grant.status = "active";
            grant.expiresAt = System.currentTimeMillis() + hours * 3_600_000L;
            scan(pass, "grant_approved", grant.providerName);
            return json("grant", grant(grant));
        });
        route("POST", "/v1/pets/{petId}/pass/grants/{grantId}/revoke", call -> {
            Pass pass = pass(ownPet(call));
            Grant grant = grant(call, pass);
            String status = grant.status();
            if (!"active".equals(status) && !"pending".equals(status)) throw new Reply(409, "grant_not_revocable");
            grant.status = "revoked";
            scan(pass, "grant_revoked", grant.providerName);
            return json("grant", grant(grant));
        });
        // The pass's web page for anyone who scans the QR: the lost-pet notice only, no contact details.
        route("GET", "/v1/pet-passes/{passCode}", call -> {
            Pass pass = byCode(call.value("passCode"));
            return json("petName", pass.pet.name, "kind", pass.pet.kind, "lostMode", pass.lostMode,
                    "lostNote", pass.lostMode ? pass.lostNote : "");
        });

        // A hospital asks the owner for access to the pass it scanned.
        route("POST", "/_operator/pet-pass/request", call -> {
            Pass pass = byCode(call.query("code"));
            String hospital = hospital(call);
            Grant grant = null;
            for (Grant each : pass.grants)
                if (each.providerName.equals(hospital) && Set.of("active", "pending").contains(each.status())) grant = each;
            if (grant == null) {
                grant = new Grant(hospital);
                pass.grants.add(0, grant);
                scan(pass, "request_access", hospital);
                Notifications.create(pass.pet.owner.id, "system", "医院申请查看健康档案", hospital + " 申请查看" + pass.pet.name + "的健康档案", json("kind", "pet_pass_grant_request", "petId", pass.pet.id));
            }
            return json("petId", pass.pet.id, "grant", grant(grant));
        });
        // A hospital reads the pet's records; only with the owner's grant.
        route("POST", "/_operator/pet-pass/scan", call -> {
            Pass pass = byCode(call.query("code"));
            String hospital = granted(call, pass);
            scan(pass, "scan_read", hospital);
            return json("pet", json("name", pass.pet.name, "kind", pass.pet.kind, "breed", pass.pet.breed,
                    "birthday", pass.pet.birthday), "records", export(pass.pet));
        });
        // A hospital writes a record of its own; the owner cannot delete it.
        route("POST", "/_operator/pet-pass/record", call -> {
            Pass pass = byCode(call.query("code"));
            String hospital = granted(call, pass);
            HealthRecord record = new HealthRecord();
            record.type = call.query("type").isEmpty() ? "visit" : call.query("type");
            record.title = call.query("title");
            record.recordedOn = LocalDate.now(CHINA).toString();
            record.nextDueOn = call.query("nextDueOn");
            record.clinic = hospital;
            record.note = call.query("note");
            record.providerName = hospital;
            record.allergyAlert = "true".equals(call.query("allergy"));
            if (!TYPES.contains(record.type) || record.title.isEmpty()) throw new Reply(400, "invalid_record");
            if (!record.nextDueOn.isEmpty()) day(record.nextDueOn);
            add(pass.pet, record);
            scan(pass, "write_record", hospital);
            return json("record", record(record));
        });
        // Someone who found the pet reports it through the pass's page; only a pet in lost mode takes reports.
        route("POST", "/_operator/pet-pass/found", call -> {
            Pass pass = byCode(call.query("code"));
            if (!pass.lostMode) throw new Reply(409, "pet_not_lost");
            if (call.query("location").trim().isEmpty()) throw new Reply(400, "invalid_location");
            JSONObject report = json("id", StandInServer.newId(),
                    "finderName", call.query("name").trim().isEmpty() ? "路人" : call.query("name").trim(),
                    "finderContact", call.query("contact").trim(), "locationText", call.query("location").trim(),
                    "message", call.query("message").trim(), "createdAt", iso(System.currentTimeMillis()));
            pass.reports.add(0, report);
            Notifications.create(pass.pet.owner.id, "system", "有人发现了走失的" + pass.pet.name, "发现地点：" + report.getString("locationText"), json("kind", "pet_finder_report", "petId", pass.pet.id));
            return json("petId", pass.pet.id, "report", report);
        });
    }

    /// The pet's health records as the app reads them; Compliance puts them into a data export.
    static JSONArray export(Pet pet) {
        JSONArray records = new JSONArray();
        for (HealthRecord record : records(pet)) records.put(record(record));
        return records;
    }

    /// Newest first.
    private static List<HealthRecord> records(Pet pet) {
        return RECORDS.computeIfAbsent(pet.id, key -> new ArrayList<>());
    }

    private static JSONObject record(HealthRecord record) {
        return json("id", record.id, "type", record.type, "title", record.title, "recordedOn", record.recordedOn,
                "nextDueOn", record.nextDueOn, "allergyAlert", record.allergyAlert,
                "recordedByProviderName", record.providerName, "weightKG", record.weightKG,
                "temperatureC", record.temperatureC, "clinic", record.clinic, "note", record.note,
                "createdAt", iso(record.createdAt));
    }

    /// Keeps the list newest first by the day recorded, then by when it was written.
    private static void add(Pet pet, HealthRecord record) {
        List<HealthRecord> records = records(pet);
        int index = 0;
        while (index < records.size() && records.get(index).recordedOn.compareTo(record.recordedOn) > 0) index++;
        records.add(index, record);
    }

    private static Pet ownPet(Call call) {
        User user = call.user();
        Pet pet = Feed.PETS.get(call.id("petId"));
        if (pet == null || pet.owner != user) throw new Reply(404, "not_found");
        return pet;
    }

    /// The pet's pass, made when it is first shown.
    private static Pass pass(Pet pet) {
        Pass pass = PASSES.get(pet.id);
        if (pass != null) return pass;
        String code;
        do {
            StringBuilder text = new StringBuilder();
            for (int index = 0; index < 8; index++)
                text.append(CODE_LETTERS.charAt(StandInServer.RANDOM.nextInt(CODE_LETTERS.length())));
            code = text.toString();
        } while (BY_CODE.containsKey(code));
        pass = new Pass(pet, code);
        PASSES.put(pet.id, pass);
        BY_CODE.put(code, pass);
        return pass;
    }

    private static Pass byCode(String code) {
        Pass pass = BY_CODE.get(code.trim().toUpperCase(Locale.ROOT));
        // A pet deleted since keeps no pass.
        if (pass == null || Feed.PETS.get(pass.pet.id) != pass.pet) throw new Reply(404, "pass_not_found");
        return pass;
    }

    private static JSONObject passView(Pass pass) {
        JSONArray grants = new JSONArray();
        for (Grant grant : pass.grants) grants.put(grant(grant));
        return json("pass", json("passCode", pass.code,
                        "webUrl", "https://" + StandInServer.HOST + "/v1/pet-passes/" + pass.code,
                        "qrPayload", "myg-pet-pass:" + pass.code,
                        "collarTagId", pass.collarTagId == null ? JSONObject.NULL : pass.collarTagId,
                        "lostMode", pass.lostMode, "lostNote", pass.lostNote),
                "grants", grants, "finderReports", new JSONArray(pass.reports), "recentScans", new JSONArray(pass.scans));
    }

    private static JSONObject grant(Grant grant) {
        return json("id", grant.id, "providerName", grant.providerName, "status", grant.status(),
                "expiresAt", grant.expiresAt == 0 ? null : iso(grant.expiresAt));
    }

    private static Grant grant(Call call, Pass pass) {
        String id = call.id("grantId");
        for (Grant grant : pass.grants) if (grant.id.equals(id)) return grant;
        throw new Reply(404, "not_found");
    }

    private static void scan(Pass pass, String action, String providerName) {
        pass.scans.add(0, json("action", action, "providerName", providerName, "createdAt", iso(System.currentTimeMillis())));
    }

    private static String hospital(Call call) {
        String hospital = call.query("hospital").trim();
        if (hospital.isEmpty() || length(hospital) > 64) throw new Reply(400, "invalid_hospital");
        return hospital;
    }

    /// The hospital of the call, when the owner granted it access and the grant still runs.
    private static String granted(Call call, Pass pass) {
        String hospital = hospital(call);
        for (Grant grant : pass.grants)
            if (grant.providerName.equals(hospital) && "active".equals(grant.status())) return hospital;
        throw new Reply(403, "owner_grant_required");
    }

    /// A yyyy-MM-dd day not after today.
    private static boolean pastDay(String value) {
        return !day(value).isAfter(LocalDate.now(CHINA));
    }

    private static LocalDate day(String value) {
        try {
            return LocalDate.parse(value);
        } catch (DateTimeParseException bad) {
            throw new Reply(400, "invalid_date");
        }
    }

    private static int length(String value) {
        return value.codePointCount(0, value.length());
    }
}
