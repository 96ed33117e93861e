// Stands in for the backend's profile and community service: the signed-in user's profile, pets, posts
// (likes, comments, hiding, reports) and the follow and block lists.
package standin;

import static standin.StandInServer.iso;
import static standin.StandInServer.json;
import static standin.StandInServer.route;
import static standin.StandInServer.text;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Accounts.User;
import standin.StandInServer.Call;
import standin.StandInServer.Reply;

final class Feed {
    private static final Pattern USER_ID = Pattern.compile("MYG\\d{8}");
    private static final Set<String> GENDERS = Set.of("保密", "女", "男");
    private static final Set<String> PET_KINDS = Set.of("猫咪", "狗狗", "其他");
    private static final Set<String> PET_GENDERS = Set.of("未知", "妹妹", "弟弟");
    private static final Set<String> VISIBILITIES = Set.of("公开", "好友可见", "仅自己");
    private static final Set<String> CHANNELS = Set.of("推荐", "猫咪", "狗狗");
    private static final Set<String> MEDIA_KINDS = Set.of("image", "video");

    static final class Pet {
        final String id = StandInServer.newId();
        final User owner;
        String name, kind, breed, gender, birthday;
        Object photoObjectKey, weightKG;

        Pet(User owner) {
            this.owner = owner;
        }
    }

    private static final class Post {
        final String id = StandInServer.newId();
        final long seq;
        final long createdAt = System.currentTimeMillis();
        final User author;
        String text, visibility, channel, topic, location, petName;
        boolean isLostPet;
        JSONArray media;
        final Set<String> likes = new LinkedHashSet<>();
        final Set<String> hiddenBy = new LinkedHashSet<>();
        final List<JSONObject> reports = new ArrayList<>();
        final List<JSONObject> comments = new ArrayList<>();

        Post(long seq, User author) {
            this.seq = seq;
            this.author = author;
        }
    }

    static final Map<String, Pet> PETS = new LinkedHashMap<>();
    /// Posts by sequence number (newest last) and by id.
    private static final NavigableMap<Long, Post> POSTS = new TreeMap<>();
    private static final Map<String, Post> POST_IDS = new HashMap<>();
    private static long sequence;
    /// Who each user follows, and whom each user blocked (with the reason), in id order.
    private static final Map<String, TreeSet<String>> FOLLOWING = new HashMap<>();
    private static final Map<String, TreeMap<String, String>> BLOCKS = new HashMap<>();

    private Feed() {
    }

    static void register() {
        route("GET", "/v1/me", call -> json("user", profile(call.user())));
        route("PATCH", "/v1/me", call -> {
            User user = call.user();
            JSONObject body = call.body;
            String nickname = text(body, "nickname"), gender = text(body, "gender");
            if (body.has("nickname") && (nickname.isEmpty() || length(nickname) > 32)) throw new Reply(400, "invalid_nickname");
            if (body.has("gender") && !GENDERS.contains(gender)) throw new Reply(400, "invalid_gender");
            if (length(text(body, "city")) > 64) throw new Reply(400, "invalid_city");
            if (length(text(body, "bio")) > 200) throw new Reply(400, "invalid_bio");
            Object avatar = body.opt("avatarObjectKey");
            if (body.has("avatarObjectKey") && !(avatar instanceof String) && avatar != JSONObject.NULL)
                throw new Reply(400, "invalid_avatar");
            if (body.has("nickname")) user.nickname = nickname;
            if (body.has("gender")) user.gender = gender;
            if (body.has("city")) user.city = text(body, "city");
            if (body.has("bio")) user.bio = text(body, "bio");
            if (body.has("avatarObjectKey")) user.avatarObjectKey = avatar;
            return json("user", profile(user));
        });

        route("GET", "/v1/pets", call -> {
            User user = call.user();
            JSONArray pets = new JSONArray();
            for (Pet pet : PETS.values()) if (pet.owner == user) pets.put(pet(pet));
            return json("pets", pets);
        });
        route("POST", "/v1/pets", call -> {
            User user = call.user();
            JSONObject body = call.body;
            Pet pet = new Pet(user);
            pet.name = text(body, "name");
            pet.kind = text(body, "kind");
            pet.breed = text(body, "breed");
            pet.gender = text(body, "gender").isEmpty() ? "未知" : text(body, "gender");
            pet.birthday = text(body, "birthday");
            if (pet.name.isEmpty() || length(pet.name) > 32) throw new Reply(400, "invalid_pet_name");
            if (!PET_KINDS.contains(pet.kind)) throw new Reply(400, "invalid_pet_kind");
            if (!PET_GENDERS.contains(pet.gender)) throw new Reply(400, "invalid_pet_gender");
            if (length(pet.breed) > 64) throw new Reply(400, "invalid_pet_breed");
            if (!pet.birthday.isEmpty()) {
                try {
                    if (LocalDate.parse(pet.birthday).isAfter(LocalDate.now())) throw new Reply(400, "invalid_birthday");
                } catch (DateTimeParseException bad) {
                    throw new Reply(400, "invalid_birthday");
                }
            }
            Object photo = body.opt("photoObjectKey");
            pet.photoObjectKey = photo instanceof String && !((String) photo).isEmpty() ? photo : JSONObject.NULL;
            Object weight = body.opt("weightKG");
            if (weight != null && !(weight instanceof Number && ((Number) weight).doubleValue() > 0))
                throw new Reply(400, "invalid_weight");
            pet.weightKG = weight;
            if (pet.photoObjectKey instanceof String) Media.attach(user, (String) pet.photoObjectKey, "image");
            PETS.put(pet.id, pet);
            return json("pet", pet(pet));
        });
        route("DELETE", "/v1/pets/{petId}", call -> {
            User user = call.user();
            Pet pet = PETS.get(call.id("petId"));
            if (pet == null || pet.owner != user) throw new Reply(404, "not_found");
            PETS.remove(pet.id);
            return new JSONObject();
        });

        route("GET", "/v1/posts", Feed::posts);
        route("POST", "/v1/posts", call -> {
            User user = call.user();
            JSONObject body = call.body;
            Post post = new Post(++sequence, user);
            post.text = text(body, "text");
            post.visibility = text(body, "visibility");
            post.channel = text(body, "channel").isEmpty() ? "推荐" : text(body, "channel");
            post.topic = text(body, "topic");
            post.location = text(body, "location");
            post.isLostPet = body.optBoolean("isLostPet");
            post.media = new JSONArray();
            JSONArray media = body.optJSONArray("media");
            for (int index = 0; media != null && index < media.length(); index++) {
                JSONObject item = media.optJSONObject(index);
                if (item == null || text(item, "objectKey").isEmpty() || !MEDIA_KINDS.contains(text(item, "kind")))
                    throw new Reply(400, "invalid_media");
                post.media.put(json("objectKey", text(item, "objectKey"), "kind", text(item, "kind")));
            }
            if (post.text.isEmpty() && post.media.length() == 0 || length(post.text) > 10000)
                throw new Reply(400, "invalid_text");
            if (!VISIBILITIES.contains(post.visibility)) throw new Reply(400, "invalid_visibility");
            if (!CHANNELS.contains(post.channel)) throw new Reply(400, "invalid_channel");
            for (int index = 0; index < post.media.length(); index++)
                Media.attach(user, post.media.getJSONObject(index).getString("objectKey"), post.media.getJSONObject(index).getString("kind"));
            post.petName = "";
            for (Pet pet : PETS.values()) if (pet.owner == user) { post.petName = pet.name; break; }
            POSTS.put(post.seq, post);
            POST_IDS.put(post.id, post);
            return json("post", post(post, user));
        });
        route("POST", "/v1/posts/{postId}/like", call -> {
            User user = call.user();
            Post post = visiblePost(call, user);
            boolean active = post.likes.add(user.id) || !post.likes.remove(user.id);
            return json("active", active, "likeCount", post.likes.size());
        });
        route("POST", "/v1/posts/{postId}/hide", call -> {
            User user = call.user();
            visiblePost(call, user).hiddenBy.add(user.id);
            return new JSONObject();
        });
        route("POST", "/v1/posts/{postId}/report", call -> {
            User user = call.user();
            Post post = visiblePost(call, user);
            if (text(call.body, "reason").isEmpty()) throw new Reply(400, "invalid_reason");
            post.reports.add(json("reporterId", user.id, "reason", text(call.body, "reason"),
                    "createdAt", iso(System.currentTimeMillis())));
            return new JSONObject();
        });
        route("GET", "/v1/posts/{postId}/comments", call -> {
            User user = call.user();
            Post post = visiblePost(call, user);
            JSONArray comments = new JSONArray();
            for (JSONObject comment : post.comments) {
                User author = Accounts.USERS.get(comment.getString("authorId"));
                if (blocked(user.id, author.id)) continue;
                comments.put(new JSONObject(comment.toString()).put("author_name", author.nickname));
            }
            return json("comments", comments);
        });
        route("POST", "/v1/posts/{postId}/comments", call -> {
            User user = call.user();
            Post post = visiblePost(call, user);
            String body = text(call.body, "text");
            if (body.isEmpty() || length(body) > 1000) throw new Reply(400, "invalid_text");
            JSONObject comment = json("id", StandInServer.newId(), "authorId", user.id, "body", body,
                    "createdAt", iso(System.currentTimeMillis()));
            post.comments.add(comment);
            return json("comment", new JSONObject(comment.toString()).put("author_name", user.nickname));
        });

        route("GET", "/v1/me/following", call -> page(call, following(call.user().id), null));
        route("PUT", "/v1/users/{userId}/follow", call -> {
            User user = call.user();
            User other = other(call, user);
            boolean follow = call.body.optBoolean("following");
            if (follow && blocked(user.id, other.id)) throw new Reply(403, "blocked");
            if (follow) following(user.id).add(other.id); else following(user.id).remove(other.id);
            return json("following", follow);
        });
        route("POST", "/v1/users/{userId}/block", call -> {
            User user = call.user();
            block(user, other(call, user), text(call.body, "reason"));
            return json("blocked", true);
        });
        route("PUT", "/v1/users/{userId}/block", call -> {
            User user = call.user();
            User other = other(call, user);
            boolean block = call.body.optBoolean("blocked");
            if (block) block(user, other, text(call.body, "reason"));
            else blocks(user.id).remove(other.id);
            return json("blocked", block);
        });
        route("GET", "/v1/me/blocks", call -> page(call, blocks(call.user().id).navigableKeySet(), "users"));
    }

    private static JSONObject profile(User user) {
        int followers = 0, likes = 0;
        for (TreeSet<String> followed : FOLLOWING.values()) if (followed.contains(user.id)) followers++;
        for (Post post : POSTS.values()) if (post.author == user) likes += post.likes.size();
        return json("id", user.id, "nickname", user.nickname, "bio", user.bio, "gender", user.gender, "city", user.city,
                "avatarObjectKey", user.avatarObjectKey, "followingCount", following(user.id).size(),
                "followerCount", followers, "likeCount", likes);
    }

    private static JSONObject pet(Pet pet) {
        return json("id", pet.id, "name", pet.name, "kind", pet.kind, "breed", pet.breed, "gender", pet.gender,
                "birthday", pet.birthday, "photoObjectKey", pet.photoObjectKey, "weightKG", pet.weightKG);
    }

    private static JSONObject post(Post post, User viewer) throws Exception {
        return json("id", post.id, "author", json("id", post.author.id, "nickname", post.author.nickname,
                        "avatarObjectKey", post.author.avatarObjectKey),
                "petName", post.petName, "createdAt", iso(post.createdAt), "location", post.location,
                "topic", post.topic, "channel", post.channel, "isLostPet", post.isLostPet,
                "visibility", post.visibility, "text", post.text, "media", new JSONArray(post.media.toString()),
                "liked", post.likes.contains(viewer.id), "likeCount", post.likes.size(),
                "commentCount", post.comments.size(), "authorFollowed", following(viewer.id).contains(post.author.id),
                "status", "published");
    }

    /// GET /v1/posts: newest first; the cursor is the sequence number of the last post of the page before.
    private static JSONObject posts(Call call) throws Exception {
        User user = call.user();
        int limit = number(call.query("limit"), 20);
        if (limit < 1) throw new Reply(400, "invalid_limit");
        limit = Math.min(limit, 50);
        long cursor = call.query("cursor").isEmpty() ? Long.MAX_VALUE : number(call.query("cursor"), -1);
        if (cursor < 0) throw new Reply(400, "invalid_cursor");
        String channel = call.query("channel"), q = call.query("q").trim().toLowerCase(Locale.ROOT);
        boolean followingOnly = "true".equals(call.query("followingOnly"));
        JSONArray posts = new JSONArray();
        String next = "";
        long last = 0;
        for (Post post : POSTS.headMap(cursor, false).descendingMap().values()) {
            if (!visible(post, user) || post.hiddenBy.contains(user.id)) continue;
            if (!channel.isEmpty() && !"推荐".equals(channel) && !channel.equals(post.channel)) continue;
            if (followingOnly && !following(user.id).contains(post.author.id)) continue;
            if (!q.isEmpty() && !(post.text + "\n" + post.topic + "\n" + post.location + "\n" + post.petName + "\n"
                    + post.author.nickname).toLowerCase(Locale.ROOT).contains(q)) continue;
            if (posts.length() == limit) {
                next = Long.toString(last);
                break;
            }
            posts.put(post(post, user));
            last = post.seq;
        }
        return json("posts", posts, "nextCursor", next);
    }

    /// One page of user ids in ascending order; the cursor is the last id of the page before.
    private static JSONObject page(Call call, Set<String> ids, String users) {
        String cursor = call.query("cursor");
        int limit = Math.min(Math.max(number(call.query("limit"), 50), 1), 100);
        JSONArray page = new JSONArray();
        String next = "", last = "";
        for (String id : new TreeSet<>(ids).tailSet(cursor, false)) {
            if (page.length() == limit) {
                next = last;
                break;
            }
            page.put(users == null ? id : json("id", id, "nickname", Accounts.USERS.get(id).nickname));
            last = id;
        }
        return json(users == null ? "userIds" : users, page, "nextCursor", next);
    }

    private static boolean visible(Post post, User viewer) {
        if (post.author == viewer) return true;
        if (blocked(viewer.id, post.author.id)) return false;
        if ("公开".equals(post.visibility)) return true;
        // Friends are users who follow each other, until friendships have an area of their own.
        return "好友可见".equals(post.visibility) && following(viewer.id).contains(post.author.id)
                && following(post.author.id).contains(viewer.id);
    }

    private static Post visiblePost(Call call, User user) {
        Post post = POST_IDS.get(call.id("postId"));
        if (post == null || !visible(post, user)) throw new Reply(404, "not_found");
        return post;
    }

    private static User other(Call call, User user) {
        String id = call.value("userId");
        if (!USER_ID.matcher(id).matches()) throw new Reply(404, "user_not_found");
        User other = Accounts.user(id);
        if (other == user) throw new Reply(400, "invalid_user");
        return other;
    }

    private static void block(User user, User other, String reason) {
        blocks(user.id).put(other.id, reason);
        following(user.id).remove(other.id);
        following(other.id).remove(user.id);
    }

    /// Whether either user blocked the other.
    static boolean blocked(String a, String b) {
        return blocks(a).containsKey(b) || blocks(b).containsKey(a);
    }

    static TreeSet<String> following(String user) {
        return FOLLOWING.computeIfAbsent(user, key -> new TreeSet<>());
    }

    private static TreeMap<String, String> blocks(String user) {
        return BLOCKS.computeIfAbsent(user, key -> new TreeMap<>());
    }

    private static int length(String value) {
        return value.codePointCount(0, value.length());
    }

    private static int number(String value, int fallback) {
        if (value.isEmpty()) return fallback;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException bad) {
            return -1;
        }
    }
}
