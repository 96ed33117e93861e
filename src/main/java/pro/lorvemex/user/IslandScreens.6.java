package pro.lorvemex.user;

import android.graphics.Typeface;
import android.net.Uri;
import android.text.InputFilter;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Builds the comment view, the post composer, and the contacts and friend-request screens.
 */
final class IslandScreens {
    private final MainActivity a;
    private final Map<String, Button> chatLinks = new HashMap<>();
    private volatile int generation;
    private Button picked;
    private Uri selection;
    private boolean selectedVideo;

    private void comments(JSONObject post) {
        begin("comments");
        String postId = str(post, "id");
        title("\u8bc4\u8bba");
        if (!str(post, "text").isEmpty()) note(a.body(), str(post, "text"));
        EditText input = field("\u5199\u8bc4\u8bba", "\u548c\u5c9b\u53cb\u8bf4\u70b9\u4ec0\u4e48", 1000);
        // A one-element array lets the click lambda refer to the button it belongs to, since the
        // button is not yet assigned when the lambda is written.
        Button[] btn = {null};
        btn[0] = a.button("\u53d1\u8868\u8bc4\u8bba", () -> {
            if (!require(input, "\u8bf7\u586b\u5199\u8bc4\u8bba")) return;
            String text = value(input);
            // On success the whole comments screen is rebuilt, which reloads the list with the new
            // comment.
            request(btn[0], () -> a.api.post("/v1/posts/" + postId + "/comments", obj("text", text)), v -> comments(post));
        });
        add(btn[0]);
        refresh(() -> a.api.get("/v1/posts/" + postId + "/comments"), data -> {
            JSONArray comments = data.optJSONArray("comments");
            if (comments == null || comments.length() == 0) { note(a.body(), "\u8fd8\u6ca1\u6709\u8bc4\u8bba\u3002"); return; }
            // Null entries in the array are skipped rather than drawn.
            for (int i = 0; i < comments.length(); i++) { JSONObject comment = comments.optJSONObject(i); if (comment == null) continue; LinearLayout item = block(); text(item, str(comment, "author_name"), 16); note(item, str(comment, "body")); }
        });
    }

    private void compose(boolean lostPet) {
        begin("post-form");
        add(CreamUi.pageHeader(a, lostPet ? "\u53d1\u5e03\u8d70\u5931\u6c42\u52a9" : "\u53d1\u5e03", "\u628a\u6bdb\u5b69\u5b50\u7684\u53ef\u7231\u5206\u4eab\u7ed9\u5c0f\u5c9b", null));
        LinearLayout contentCard = CreamUi.card(a, 16);
        contentCard.addView(CreamUi.text(a, "\u52a8\u6001\u5185\u5bb9", 14, a.theme.muted, true));
        EditText input = a.input(lostPet ? "\u8bf7\u63cf\u8ff0\u8d70\u5931\u65f6\u95f4\u3001\u5730\u70b9\u3001\u5ba0\u7269\u7279\u5f81\u548c\u8054\u7cfb\u65b9\u5f0f\u2026" : "\u4eca\u5929\u548c\u6bdb\u5b69\u5b50\u53d1\u751f\u4e86\u4ec0\u4e48\uff1f");
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10000)}); input.setInputType(147457); input.setMinLines(4); input.setGravity(Gravity.TOP | Gravity.START);
        contentCard.addView(input, CreamUi.lp(-1, -2, a.dp(8)));
        HorizontalScrollView topicsScroll = new HorizontalScrollView(a); topicsScroll.setHorizontalScrollBarEnabled(false); LinearLayout topics = CreamUi.row(a);
        EditText topic = a.input("\u8bdd\u9898\uff08\u9009\u586b\uff0c\u4f8b\u5982\uff1a#\u4eca\u65e5\u4efd\u5ba0\u7231\uff09"); topic.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        for (String value : new String[]{"#\u4eca\u65e5\u4efd\u5ba0\u7231", "#\u6652\u6652\u6bdb\u5b69\u5b50", "#\u517b\u5ba0\u65e5\u8bb0", "#\u840c\u5ba0\u65e5\u5e38", "#\u8d70\u5931\u6c42\u52a9"}) {
            // A chip replaces the topic text rather than adding to it.
            Button chip = CreamUi.capsuleChip(a, value, false, () -> topic.setText(value));
            LinearLayout.LayoutParams chipLp = new LinearLayout.LayoutParams(-2, -2); chipLp.setMarginEnd(a.dp(6)); topics.addView(chip, chipLp);
        }
        topicsScroll.addView(topics);
        contentCard.addView(topicsScroll, CreamUi.lp(-1, -2, a.dp(10)));
        a.body().addView(contentCard, CreamUi.lp(-1, -2, a.dp(12)));

        LinearLayout mediaCard = CreamUi.card(a, 16);
        mediaCard.addView(CreamUi.text(a, "\u7167\u7247\u4e0e\u89c6\u9891", 15, a.theme.text, true));
        // Kept in a field so the picker and the remove button can change its label.
        picked = CreamUi.softButton(a, "\u6dfb\u52a0\u4e00\u5f20\u7167\u7247", () -> pick(false));
        mediaCard.addView(picked, CreamUi.lp(-1, -2, a.dp(10)));
        LinearLayout mediaActions = CreamUi.row(a);
        Button video = CreamUi.softButton(a, "\u9009\u62e9 MP4 \u89c6\u9891\uff08\u6700\u591a 32 MB\uff09", () -> pick(true));
        Button clearMedia = CreamUi.softButton(a, "\u79fb\u9664\u6240\u9009\u5a92\u4f53", () -> { selection = null; selectedVideo = false; picked.setText("\u6dfb\u52a0\u4e00\u5f20\u7167\u7247"); });
        LinearLayout.LayoutParams videoLp = new LinearLayout.LayoutParams(0, -2, 1.3f); videoLp.setMarginEnd(a.dp(8));
        mediaActions.addView(video, videoLp); mediaActions.addView(clearMedia, new LinearLayout.LayoutParams(0, -2, 1));
        mediaCard.addView(mediaActions, CreamUi.lp(-1, -2, a.dp(8)));
        a.body().addView(mediaCard, CreamUi.lp(-1, -2, a.dp(12)));

        LinearLayout settings = CreamUi.card(a, 16);
        settings.addView(CreamUi.text(a, "\u53d1\u5e03\u8bbe\u7f6e", 15, a.theme.text, true));
        settings.addView(CreamUi.text(a, "\u8c01\u53ef\u4ee5\u770b", 12, a.theme.muted, false), CreamUi.lp(-1, -2, a.dp(10)));
        Spinner visibility = new Spinner(a); visibility.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_spinner_dropdown_item, new String[]{"\u516c\u5f00", "\u597d\u53cb\u53ef\u89c1", "\u4ec5\u81ea\u5df1"})); settings.addView(visibility);
        settings.addView(CreamUi.text(a, "\u53d1\u5e03\u9891\u9053", 12, a.theme.muted, false), CreamUi.lp(-1, -2, a.dp(8)));
        Spinner channel = new Spinner(a);
        channel.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_spinner_dropdown_item, new String[]{"\u63a8\u8350", "\u732b\u54aa", "\u72d7\u72d7"}));
        settings.addView(channel);
        settings.addView(topic, CreamUi.lp(-1, -2, a.dp(8)));
        EditText location = a.input("\u5730\u70b9\uff08\u9009\u586b\uff1a\u6240\u5728\u533a\u57df\u6216\u8d70\u5931\u5730\u70b9\uff09"); location.setFilters(new InputFilter[]{new InputFilter.LengthFilter(160)}); settings.addView(location, CreamUi.lp(-1, -2, a.dp(8)));
        CheckBox lost = new CheckBox(a); lost.setText("\u6807\u8bb0\u4e3a\u8d70\u5931\u6c42\u52a9"); lost.setTextColor(a.theme.text); lost.setMinHeight(a.dp(48)); lost.setChecked(lostPet);
        settings.addView(lost, CreamUi.lp(-1, -2, a.dp(6)));
        a.body().addView(settings, CreamUi.lp(-1, -2, a.dp(12)));

        // Same pattern as in comments: the lambda needs its own button for request().
        Button[] btn = {null};
        btn[0] = CreamUi.primaryButton(a, lostPet ? "\u53d1\u5e03\u8d70\u5931\u6c42\u52a9" : "\u53d1\u5e03\u5230\u732b\u72d7\u5708", () -> {
            String text = value(input); String selectedVisibility = visibility.getSelectedItem().toString(); String selectedChannel = channel.getSelectedItem().toString();
            // Every form value, the picked media and its video flag are copied here, before the
            // background request starts, so that later taps on remove or pick cannot change what
            // gets posted.
            String selectedTopic = value(topic); String selectedLocation = value(location); Uri mediaSnapshot = selection; boolean selectedVideoSnapshot = selectedVideo; boolean selectedLost = lost.isChecked();
            // A post needs text or media; media alone is allowed.
            if (text.isEmpty() && mediaSnapshot == null) { input.setError("\u8bf7\u5199\u70b9\u4ec0\u4e48\uff0c\u6216\u9009\u62e9\u7167\u7247\u3001\u89c6\u9891"); return; }
            // A lost-pet post must have a location and public visibility, matched against the
            // first spinner entry.
            if (selectedLost && !require(location, "\u8bf7\u586b\u5199\u8d70\u5931\u5730\u70b9")) return;
            if (selectedLost && !"\u516c\u5f00".equals(selectedVisibility)) { a.toast("\u8d70\u5931\u6c42\u52a9\u8bf7\u9009\u62e9\u516c\u5f00"); return; }
            // Generation at the moment of submitting; the upload step compares it again so a
            // rebuilt screen stops the work before any media is sent.
            final int composedGeneration = generation;
            request(btn[0], () -> {
                try {
                    // The user id is read once and given to both paths, so the plain post and the
                    // media upload and attach all run under the same id.
                    String userId = a.api.currentUserId();
                    JSONObject body = obj("text", text, "visibility", selectedVisibility, "channel", selectedChannel, "topic", selectedTopic, "location", selectedLocation, "isLostPet", selectedLost, "media", new JSONArray());
                    if (mediaSnapshot == null) return a.api.withUser(userId, () -> a.api.post("/v1/posts", body));
                    // The prepared item is closed when the block exits, whether attach returns or
                    // the upload throws or is cancelled.
                    try (IslandMedia.Item item = IslandMedia.prepare(a, mediaSnapshot, selectedVideoSnapshot)) {
                        return a.api.withUser(userId, () -> {
                            // Skip the upload once the screen has been rebuilt since submitting.
                            if (composedGeneration != generation) throw new CancellationException();
                            String key = IslandMedia.upload(a.api, item, "post");
                            JSONArray media = new JSONArray().put(obj("objectKey", key, "kind", selectedVideoSnapshot ? "video" : "image"));
                            return IslandMedia.attach(a.api, "/v1/posts", body.put("media", media), key);
                        });
                    }
                } catch (Throwable thrown) {
                    throw rethrow$(thrown);
                }
            }, result -> {
                // "reviewing" and "pending_review" share one message, and any other status falls
                // to the generic message.
                String status = str(result.optJSONObject("post"), "status");
                String message;
                switch (status) {
                    case "reviewing":
                    case "pending_review": message = "\u52a8\u6001\u5df2\u63d0\u4ea4\u5ba1\u6838\uff0c\u5ba1\u6838\u901a\u8fc7\u540e\u4f1a\u6309\u53ef\u89c1\u8303\u56f4\u5c55\u793a"; break;
                    case "published": message = "\u52a8\u6001\u5df2\u53d1\u5e03"; break;
                    case "rejected": message = "\u52a8\u6001\u672a\u901a\u8fc7\u5ba1\u6838"; break;
                    default: message = "\u52a8\u6001\u5df2\u63d0\u4ea4\uff0c\u53ef\u5237\u65b0\u67e5\u770b";
                }
                a.toast(message); a.showTab("\u732b\u72d7\u5708");
            });
        }); btn[0].setContentDescription("\u53d1\u5e03");
        a.body().addView(btn[0], CreamUi.lp(-1, -2, a.dp(16)));
    }

    private void contacts() {
        // The string form of the drawn data becomes the fingerprint that the poller compares
        // against.
        begin("root"); add(contactsHeader()); refresh(this::contactData, result -> { drawContacts(result); watchContacts(generation, result.toString()); });
    }
    private LinearLayout contactsHeader() {
        Button addButton = CreamUi.capsuleChip(a, "+ \u6dfb\u52a0\u597d\u53cb", true, this::addFriend); addButton.setContentDescription("\u6dfb\u52a0\u597d\u53cb");
        return CreamUi.pageHeader(a, "\u6d88\u606f", "\u79c1\u804a\u3001\u7fa4\u804a\u4e0e\u597d\u53cb\u7533\u8bf7", addButton);
    }
    /**
     * Makes two separate GETs; getJSONArray throws if either key is missing, so a result always
     * carries both arrays.
     */
    JSONObject contactData() throws Exception {
        return obj("requests", a.api.get("/v1/friend-requests").getJSONArray("requests"), "contacts", a.api.get("/v1/contacts").getJSONArray("contacts"));
    }
    /**
     * Polls the contact data every 9 seconds for as long as the generation still matches and the
     * activity is alive.
     */
    private void watchContacts(int observedGeneration, String fingerprint) {
        // Checked before scheduling and again inside the delayed task, because the screen can be
        // rebuilt during the 9-second wait.
        if (observedGeneration != generation || a.isDestroyed()) return;
        a.body().postDelayed(() -> {
            if (observedGeneration != generation || a.isDestroyed()) return;
            // While the app is in the background, without window focus, or with the call view
            // expanded, it only reschedules and makes no network call.
            if (!a.foreground || !a.hasWindowFocus() || a.rtc.isExpanded()) { watchContacts(observedGeneration, fingerprint); return; }
            // A failed fetch gives an empty object, which has no "contacts" key, so it counts as
            // unchanged and polling goes on.
            a.runApi(() -> { try { return contactData(); } catch (Exception ignored) { return new JSONObject(); } }, result -> {
                // The generation is checked a third time because the fetch itself can outlast a
                // rebuild.
                if (observedGeneration != generation) return;
                // Redraws only when the JSON text differs from the one last drawn, then watches
                // again with the current generation and the new text.
                if (result.has("contacts") && !fingerprint.equals(result.toString())) {
                    begin("root"); add(contactsHeader()); drawContacts(result); watchContacts(generation, result.toString());
                } else watchContacts(observedGeneration, fingerprint);
            });
        }, 9000L);
    }
    private void drawContacts(JSONObject data) {
        LinearLayout actions = CreamUi.row(a); Button notifications = CreamUi.softButton(a, "\u7cfb\u7edf\u901a\u77e5", this::notifications); Button groups = CreamUi.softButton(a, "\u6211\u7684\u7fa4\u804a", this::groups); Button device = CreamUi.softButton(a, "\u804a\u5929\u6362\u673a", a.conversations::openKeyTransfer);
        LinearLayout.LayoutParams notifyLp = new LinearLayout.LayoutParams(0, -2, 1); notifyLp.setMarginEnd(a.dp(8)); LinearLayout.LayoutParams groupLp = new LinearLayout.LayoutParams(0, -2, 1); groupLp.setMarginEnd(a.dp(8)); LinearLayout.LayoutParams deviceLp = new LinearLayout.LayoutParams(0, -2, 1);
        actions.addView(notifications, notifyLp); actions.addView(groups, groupLp); actions.addView(device, deviceLp); a.body().addView(actions, CreamUi.lp(-1, -2, a.dp(10)));
        JSONArray requests = data.optJSONArray("requests");
        if (requests.length() > 0) a.body().addView(CreamUi.sectionHeader(a, "\u597d\u53cb\u7533\u8bf7", requests.length() + " \u6761\u5f85\u5904\u7406", null, null), CreamUi.lp(-1, -2, a.dp(14)));
        for (int index = 0; index < requests.length(); index++) {
            JSONObject request = requests.optJSONObject(index); if (request == null) continue;
            JSONObject peer = request.optJSONObject("user"); String requestId = str(request, "id");
            LinearLayout requestCard = CreamUi.card(a, 14); requestCard.addView(CreamUi.text(a, name(peer), 16, a.theme.text, true)); requestCard.addView(CreamUi.text(a, "\u5c9b\u6c11 ID " + str(peer, "id"), 12, a.theme.muted, false));
            // Without a usable id the card is still shown, but it has no action buttons.
            if (idOk(requestId)) {
                LinearLayout requestActions = CreamUi.row(a); requestActions.setPadding(0, a.dp(8), 0, 0);
                // Only "incoming" gets accept and decline; any other direction is treated as
                // outgoing and offers cancel.
                if ("incoming".equals(str(request, "direction"))) { action(requestActions, "\u901a\u8fc7", requestId, "accept"); action(requestActions, "\u62d2\u7edd", requestId, "decline"); }
                else { requestCard.addView(CreamUi.text(a, "\u7b49\u5f85\u5bf9\u65b9\u901a\u8fc7", 12, a.theme.brandDeep, false)); action(requestActions, "\u64a4\u56de", requestId, "cancel"); }
                requestCard.addView(requestActions);
            }
            a.body().addView(requestCard, CreamUi.lp(-1, -2, a.dp(8)));
        }

        JSONArray contacts = data.optJSONArray("contacts");
        a.body().addView(CreamUi.sectionHeader(a, "\u804a\u5929\u4e0e\u597d\u53cb", "\u5171 " + contacts.length() + " \u4f4d\u597d\u53cb", "\u53d1\u8d77\u7fa4\u804a", this::createGroupForm), CreamUi.lp(-1, -2, a.dp(16)));
        if (contacts.length() == 0) { LinearLayout empty = CreamUi.card(a, 24); empty.setGravity(Gravity.CENTER_HORIZONTAL); empty.addView(CreamUi.art(a, R.drawable.art_community, 118)); TextView title = CreamUi.text(a, "\u8fd8\u6ca1\u6709\u6d88\u606f", 18, a.theme.text, true); title.setPadding(0, a.dp(10), 0, a.dp(4)); empty.addView(title); TextView hint = CreamUi.text(a, "\u6dfb\u52a0\u597d\u53cb\u6216\u53d1\u8d77\u7fa4\u804a\uff0c\u5f00\u542f\u5c0f\u5c9b\u804a\u5929\u5427~", 13, a.theme.muted, false); hint.setGravity(Gravity.CENTER); empty.addView(hint); LinearLayout actionsEmpty = CreamUi.row(a); actionsEmpty.setPadding(0, a.dp(14), 0, 0); Button createEmpty = CreamUi.primaryButton(a, "\u53d1\u8d77\u7fa4\u804a", this::createGroupForm); Button addEmpty = CreamUi.softButton(a, "\u6dfb\u52a0\u597d\u53cb", this::addFriend); LinearLayout.LayoutParams emptyLp = new LinearLayout.LayoutParams(-2, -2); emptyLp.setMarginEnd(a.dp(10)); actionsEmpty.addView(createEmpty, emptyLp); actionsEmpty.addView(addEmpty); empty.addView(actionsEmpty); a.body().addView(empty, CreamUi.lp(-1, -2, a.dp(10))); }
        // If the id lookup throws, drawing still goes on and avatars load with the empty default.
        String currentUser = ""; try { currentUser = a.api.currentUserId(); } catch (Exception ignored) {}
        for (int index = 0; index < contacts.length(); index++) {
            JSONObject contact = contacts.optJSONObject(index); if (contact == null) continue;
            String contactId = str(contact, "id"); String label = name(contact); ChatAvatars.Portrait portrait = new ChatAvatars.Portrait(contact, label);
            Button button = a.button(label, () -> a.openConversation(contactId, label, portrait));
            button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); button.setBackgroundTintList(null); button.setBackground(CreamUi.softRipple(a, a.theme.surface, 20, a.theme.line)); button.setTextColor(a.theme.text); button.setTextSize(16); button.setTypeface(Typeface.DEFAULT, Typeface.BOLD); button.setPadding(a.dp(14), a.dp(12), a.dp(14), a.dp(12)); button.setElevation(a.dp(1));
            // chatLinks maps each contact id to its button; a repeated id keeps only the last
            // button.
            button.setStateListAnimator(null); button.setCompoundDrawablePadding(a.dp(12)); button.setCompoundDrawablesRelative(a.avatars.badge(portrait, 40), null, null, null); button.setContentDescription("与" + label + "聊天"); button.setTag(label); chatLinks.put(contactId, button);
            a.body().addView(button, CreamUi.lp(-1, -2, a.dp(8))); a.avatars.loadVisible(currentUser, portrait, button);
        }
        // Runs after every contact button is registered, so unread state can reach all of them.
        updateUnread();
    }

}
