package pro.lorvemex.user;

import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 安心领养: pets offered for adoption, publishing one (real-name verified users only), the user's
 * applications and the 7/30/90-day follow-ups of an approved one, all drawn into activity.body().
 * Every page switch raises epoch, so a late response never draws onto a page the user has left.
 */
final class AdoptionScreens {
    /**
     * Due days are Beijing days whatever the device time zone is.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("M月d日", Locale.CHINA)
            .withZone(ZoneId.of("Asia/Shanghai"));

    private final MainActivity activity;
    private int epoch;
    private String page = "";

    AdoptionScreens(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns false on the list, which leaves back handling to the caller. The identity page that
     * publishing opens returns to the publish page.
     */
    boolean back() {
        if (activity.screens.backIdentity()) return true;
        if ("publish".equals(page) || "applications".equals(page)) { list(); return true; }
        if ("application".equals(page)) { applications(); return true; }
        return false;
    }

    void list() {
        heading("list", "安心领养");
        note("实名发布 · 禁止售卖 · 7/30/90天回访");
        action("发布领养", this::publish);
        action("我的领养申请", this::applications);
        action("刷新", this::list);
        load(() -> activity.api.get("/v1/adoptions"), value -> {
            JSONArray adoptions = array(value, "adoptions");
            if (adoptions.length() == 0) note("暂时没有待领养的毛孩子。");
            for (int index = 0; index < adoptions.length(); index += 1) {
                JSONObject pet = adoptions.optJSONObject(index);
                if (pet == null) continue;
                String name = value(pet, "name"), id = value(pet, "id");
                activity.body().addView(activity.label(name, 21));
                note((value(pet, "breed") + " " + value(pet, "age")).trim() + " · " + value(pet, "city"));
                note(value(pet, "description"));
                note("发布人：" + value(pet, "publisherName"));
                // The user's own pets are listed without the apply button.
                if (pet.optBoolean("mine") || !WireRules.entityId(id)) continue;
                Button apply = action("申请领养", () -> {});
                apply.setContentDescription("申请领养" + name);
                apply.setOnClickListener(v -> load(apply,
                        () -> activity.api.post("/v1/adoptions/" + id + "/applications", new JSONObject()), result -> {
                            activity.toast("领养申请已提交，请等待平台审核");
                            application(value(result.optJSONObject("application"), "id"));
                        }));
            }
        });
    }

    /**
     * Publishing is for real-name verified users only, so the verification state is read first.
     */
    private void publish() {
        heading("publish", "发布领养");
        action("返回安心领养", this::list);
        load(() -> activity.api.get("/v1/identity/verifications/me"), value -> {
            if (!"verified".equals(value(value.optJSONObject("verification"), "status"))) {
                note("根据社区规范，发布领养前请先完成实名认证。");
                action("去实名认证", () -> {
                    epoch += 1;
                    activity.screens.identityVerification(this::publish);
                });
                return;
            }
            note("实名发布，禁止售卖；领养后需完成7/30/90天回访。");
            EditText name = field("它叫什么");
            EditText breed = field("品种，例如：中华田园猫");
            EditText age = field("年龄，例如：6个月");
            EditText city = field("所在城市");
            EditText description = field("性格、健康状况和领养要求");
            Button[] submit = new Button[1];
            submit[0] = action("提交发布", () -> {
                String[] values = {text(name), text(breed), text(age), text(city), text(description)};
                if (values[0].isEmpty() || values[3].isEmpty() || values[4].isEmpty()) {
                    activity.toast("请填写名字、城市和介绍");
                    return;
                }
                load(submit[0], () -> activity.api.post("/v1/adoptions", new JSONObject().put("name", values[0])
                        .put("breed", values[1]).put("age", values[2]).put("city", values[3])
                        .put("description", values[4])), result -> {
                    activity.toast("领养信息已发布");
                    list();
                });
            });
        });
    }

    private void applications() {
        heading("applications", "我的领养申请");
        action("返回安心领养", this::list);
        load(() -> activity.api.get("/v1/adoption-applications"), value -> {
            JSONArray applications = array(value, "applications");
            if (applications.length() == 0) note("你还没有领养申请。");
            for (int index = 0; index < applications.length(); index += 1) {
                JSONObject application = applications.optJSONObject(index);
                String id = value(application, "id");
                if (!WireRules.entityId(id)) continue;
                activity.body().addView(activity.label(value(application, "petName"), 21));
                note(status(value(application, "status")));
                action("查看申请", () -> application(id));
            }
        });
    }

    /**
     * One application by id: its state and, once approved, the three follow-ups. Whether one is due
     * or already done is the server's call; its refusal shows as a toast.
     */
    void application(String id) {
        heading("application", "领养申请详情");
        action("我的领养申请", this::applications);
        load(() -> activity.api.get("/v1/adoption-applications/" + id), value -> {
            JSONObject application = value.optJSONObject("application");
            activity.body().addView(activity.label(value(application, "petName"), 21));
            note(status(value(application, "status")));
            note("申请人：" + value(application, "applicantName"));
            JSONArray followUps = array(application == null ? new JSONObject() : application, "followUps");
            if (followUps.length() == 0) return;
            boolean applicant = "applicant".equals(value(application, "role"));
            EditText record = applicant ? field("回访记录：毛孩子的近况") : null;
            for (int index = 0; index < followUps.length(); index += 1) {
                JSONObject followUp = followUps.optJSONObject(index);
                String days = value(followUp, "day");
                note("第" + days + "天回访 · " + day(value(followUp, "dueAt")) + "到期 · "
                        + ("completed".equals(value(followUp, "status")) ? "已完成" : "待提交"));
                if (!applicant) continue;
                Button[] submit = new Button[1];
                submit[0] = action("提交" + days + "天回访", () -> {
                    String note = text(record);
                    if (note.isEmpty()) {
                        activity.toast("请填写回访记录");
                        return;
                    }
                    load(submit[0], () -> activity.api.post("/v1/adoption-applications/" + id + "/follow-ups/" + days,
                            new JSONObject().put("note", note)), result -> {
                        activity.toast("回访记录已提交");
                        application(id);
                    });
                });
            }
        });
    }

    private static String status(String status) {
        switch (status) {
            case "approved": return "已通过 · 请按时完成回访";
            case "rejected": return "未通过";
            default: return "审核中";
        }
    }

    private static String day(String time) {
        try {
            return DAY.format(Instant.parse(time));
        } catch (Exception unparseable) {
            return "";
        }
    }

    /**
     * Runs operation as the current user and passes the result to onSuccess only if no page switch
     * happened in between. When action is given, it stays disabled while the request runs.
     */
    private void load(Callable<JSONObject> operation, Consumer<JSONObject> onSuccess) {
        load(null, operation, onSuccess);
    }

    private void load(Button action, Callable<JSONObject> operation, Consumer<JSONObject> onSuccess) {
        int current = epoch;
        String uid;
        try {
            uid = activity.api.currentUserId();
        } catch (IOException error) {
            activity.runApi(() -> { throw error; }, value -> {});
            return;
        }
        if (action != null) action.setEnabled(false);
        activity.runApi(() -> {
            try {
                return activity.api.withUser(uid, operation);
            } finally {
                if (action != null) activity.runOnUiThread(() -> action.setEnabled(true));
            }
        }, value -> {
            if (current == epoch) onSuccess.accept(value);
        });
    }

    private void heading(String name, String text) {
        epoch += 1;
        page = name;
        activity.body().removeAllViews();
        activity.body().addView(activity.label(text, 28));
    }

    /**
     * Empty text adds nothing, so optional fields can be passed straight in.
     */
    private void note(String text) {
        if (!text.isEmpty()) activity.body().addView(activity.label(text, 16));
    }

    private Button action(String text, Runnable callback) {
        Button button = activity.button(text, callback);
        activity.body().addView(button);
        return button;
    }

    private EditText field(String hint) {
        EditText field = activity.input(hint);
        activity.body().addView(field);
        return field;
    }

    private static String text(EditText field) {
        return field.getText().toString().trim();
    }

    private static String value(JSONObject object, String key) {
        return object == null || object.isNull(key) ? "" : object.optString(key, "").trim();
    }

    private static JSONArray array(JSONObject object, String name) {
        JSONArray value = object.optJSONArray(name);
        return value == null ? new JSONArray() : value;
    }
}
