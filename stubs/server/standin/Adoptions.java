// Stands in for the backend's adoption service: pets offered for adoption (real-name publishers only),
// applications, and the 7/30/90-day follow-ups after an approval; operator endpoints act as the platform.
package standin;

import static standin.StandInServer.iso;
import static standin.StandInServer.json;
import static standin.StandInServer.route;
import static standin.StandInServer.text;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Accounts.User;
import standin.StandInServer.Call;
import standin.StandInServer.Reply;

final class Adoptions {
    private static final int[] FOLLOW_UP_DAYS = {7, 30, 90};
    private static final long DAY_MS = 24 * 3_600_000L;

    private static final class Listing {
        final String id = StandInServer.newId();
        final long createdAt = System.currentTimeMillis();
        final User publisher;
        String name, breed, age, city, description;
        /// available or adopted.
        String status = "available";

        Listing(User publisher) {
            this.publisher = publisher;
        }
    }

    private static final class FollowUp {
        final int day;
        long dueAt, completedAt;
        String note = "";

        FollowUp(int day, long dueAt) {
            this.day = day;
            this.dueAt = dueAt;
        }
    }

    private static final class Application {
        final String id = StandInServer.newId();
        final long createdAt = System.currentTimeMillis();
        final Listing listing;
        final User applicant;
        /// submitted, approved or rejected.
        String status = "submitted";
        final List<FollowUp> followUps = new ArrayList<>();

        Application(Listing listing, User applicant) {
            this.listing = listing;
            this.applicant = applicant;
        }
    }

    private static final Map<String, Listing> LISTINGS = new LinkedHashMap<>();
    private static final Map<String, Application> APPLICATIONS = new LinkedHashMap<>();

    private Adoptions() {
    }

    static void register() {
        route("GET", "/v1/adoptions", call -> {
            User user = call.user();
            JSONArray adoptions = new JSONArray();
            List<Listing> list = new ArrayList<>(LISTINGS.values());
            for (int index = list.size() - 1; index >= 0; index--)
                if ("available".equals(list.get(index).status)) adoptions.put(listing(list.get(index), user));
            return json("adoptions", adoptions);
        });
        route("POST", "/v1/adoptions", call -> {
            User user = call.user();
            if (!Compliance.verified(user)) throw new Reply(403, "identity_verification_required");
            Listing listing = new Listing(user);
            listing.name = text(call.body, "name");
            listing.breed = text(call.body, "breed");
            listing.age = text(call.body, "age");
            listing.city = text(call.body, "city");
            listing.description = text(call.body, "description");
            if (listing.name.isEmpty() || listing.city.isEmpty() || listing.description.isEmpty())
                throw new Reply(400, "invalid_adoption");
            LISTINGS.put(listing.id, listing);
            return json("adoption", listing(listing, user));
        });
        route("POST", "/v1/adoptions/{adoptionId}/applications", call -> {
            User user = call.user();
            Listing listing = LISTINGS.get(call.id("adoptionId"));
            if (listing == null || listing.publisher == user) throw new Reply(404, "not_found");
            if (!"available".equals(listing.status)) throw new Reply(409, "adoption_not_available");
            for (Application other : APPLICATIONS.values())
                if (other.listing == listing && other.applicant == user) throw new Reply(409, "adoption_application_exists");
            Application application = new Application(listing, user);
            APPLICATIONS.put(application.id, application);
            Notifications.create(listing.publisher.id, "adoption", "收到新的领养申请",
                    Social.nickname(user) + " 申请领养" + listing.name, json("applicationId", application.id));
            return json("application", application(application, user));
        });
        route("GET", "/v1/adoption-applications", call -> {
            User user = call.user();
            JSONArray applications = new JSONArray();
            List<Application> list = new ArrayList<>(APPLICATIONS.values());
            for (int index = list.size() - 1; index >= 0; index--)
                if (list.get(index).applicant == user) applications.put(application(list.get(index), user));
            return json("applications", applications);
        });
        route("GET", "/v1/adoption-applications/{applicationId}", call -> {
            User user = call.user();
            Application application = APPLICATIONS.get(call.id("applicationId"));
            if (application == null || application.applicant != user && application.listing.publisher != user)
                throw new Reply(404, "not_found");
            return json("application", application(application, user));
        });
        route("POST", "/v1/adoption-applications/{applicationId}/follow-ups/{day}", call -> {
            User user = call.user();
            Application application = APPLICATIONS.get(call.id("applicationId"));
            FollowUp followUp = null;
            for (int index = 0; application != null && index < application.followUps.size(); index++)
                if (String.valueOf(application.followUps.get(index).day).equals(call.value("day")))
                    followUp = application.followUps.get(index);
            if (followUp == null || application.applicant != user) throw new Reply(404, "not_found");
            if (followUp.completedAt != 0) throw new Reply(409, "adoption_followup_already_completed");
            if (followUp.dueAt > System.currentTimeMillis()) throw new Reply(409, "adoption_followup_not_due");
            String note = text(call.body, "note");
            if (note.isEmpty() || note.codePointCount(0, note.length()) > 1000) throw new Reply(400, "invalid_note");
            followUp.note = note;
            followUp.completedAt = System.currentTimeMillis();
            return json("application", application(application, user));
        });

        // The platform's tools: every application, approving one, and moving a follow-up's day to now.
        route("GET", "/_operator/adoption-applications", call -> {
            JSONArray applications = new JSONArray();
            for (Application application : APPLICATIONS.values())
                applications.put(application(application, null).put("applicantId", application.applicant.id)
                        .put("publisherId", application.listing.publisher.id));
            return json("applications", applications);
        });
        route("POST", "/_operator/adoption-approve", call -> {
            Application application = operatorApplication(call);
            if (!"submitted".equals(application.status) || !"available".equals(application.listing.status))
                throw new Reply(409, "adoption_not_available");
            long now = System.currentTimeMillis();
            application.status = "approved";
            application.listing.status = "adopted";
            for (int day : FOLLOW_UP_DAYS) application.followUps.add(new FollowUp(day, now + day * DAY_MS));
            // One pet, one home: the other applications for it end.
            for (Application other : APPLICATIONS.values())
                if (other.listing == application.listing && other != application) other.status = "rejected";
            Notifications.create(application.applicant.id, "adoption", "领养申请已通过",
                    "你领养" + application.listing.name + "的申请已通过，请按时完成7/30/90天回访",
                    json("applicationId", application.id));
            return json("application", application(application, null));
        });
        route("POST", "/_operator/adoption-follow-up-due", call -> {
            Application application = operatorApplication(call);
            for (FollowUp followUp : application.followUps)
                if (String.valueOf(followUp.day).equals(call.query("day"))) {
                    followUp.dueAt = System.currentTimeMillis();
                    return json("application", application(application, null));
                }
            throw new Reply(404, "not_found");
        });
    }

    private static Application operatorApplication(Call call) {
        Application application = APPLICATIONS.get(call.query("application"));
        if (application == null) throw new Reply(404, "not_found");
        return application;
    }

    private static JSONObject listing(Listing listing, User viewer) {
        return json("id", listing.id, "name", listing.name, "breed", listing.breed, "age", listing.age,
                "city", listing.city, "description", listing.description, "status", listing.status,
                "publisherName", Social.nickname(listing.publisher), "mine", listing.publisher == viewer,
                "createdAt", iso(listing.createdAt));
    }

    private static JSONObject application(Application application, User viewer) {
        JSONArray followUps = new JSONArray();
        for (FollowUp followUp : application.followUps)
            followUps.put(json("day", followUp.day, "dueAt", iso(followUp.dueAt),
                    "status", followUp.completedAt == 0 ? "pending" : "completed",
                    "completedAt", followUp.completedAt == 0 ? null : iso(followUp.completedAt), "note", followUp.note));
        return json("id", application.id, "adoptionId", application.listing.id, "petName", application.listing.name,
                "status", application.status, "role", viewer == null ? null : application.applicant == viewer ? "applicant" : "publisher",
                "applicantName", Social.nickname(application.applicant), "createdAt", iso(application.createdAt),
                "followUps", followUps);
    }
}
