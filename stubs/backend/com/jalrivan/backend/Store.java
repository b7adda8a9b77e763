// Stands in for the app's REST backend (the server behind network/SMServer): its data, kept in
// memory, and the rules of every route (users, offers, feeds, likes, comments, follows, hashtags,
// search, deals, messages, notifications, devices). Answers are built as JSON with the field names
// of the app's model classes (com.jalrivan.model). Backend does the HTTP part.
package com.jalrivan.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {

    /** An answer other than 200: its HTTP status and the text of {"error": ...}. */
    static final class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final class User {
        long id;
        String kind, socialId, token, name, city, country;
        Double lat, lon;
        final LinkedHashMap<Long, Long> following = new LinkedHashMap<>(); // user id -> since (ms)
        final LinkedHashSet<String> hashtags = new LinkedHashSet<>();     // names without '#'
        final Map<Long, Long> feedViewed = new HashMap<>();              // user id -> last fetch (ms)
    }

    static final class Offer {
        long id, createdAt;
        User owner;
        String kind, description, privacy, currency, imageType;
        int price;
        byte[] image;
        Double lat, lon;
        boolean deleted;
        List<String> hashtags = new ArrayList<>();
        final Set<Long> likes = new LinkedHashSet<>(), dislikes = new LinkedHashSet<>();
        final Set<Long> favorites = new LinkedHashSet<>();
        final List<Comment> comments = new ArrayList<>();
    }

    static final class Comment {
        long id, offerId, createdAt;
        User sender;
        String body;
    }

    static final class Deal {
        long id;
        Offer offer;
        User owner, buyer, proposedBy;
        String status = "created";
        long ownerAmount, buyerAmount;
        String ownerCurrency, buyerCurrency;
        List<Long> ownerOffers = new ArrayList<>(), buyerOffers = new ArrayList<>();
        final List<Msg> messages = new ArrayList<>();

        User other(User u) {
            return u == owner ? buyer : owner;
        }

        boolean party(User u) {
            return u == owner || u == buyer;
        }
    }

    static final class Msg {
        long id, createdAt;
        Deal deal;
        User sender, recipient;
        String body, status = "sent", offerIds;
        boolean proposal;
    }

    static final class Notification {
        long id, createdAt;
        User to;
        String action, actionId, display, text, imageUrl, eventType;
    }

    static final class Device {
        String uuid;
        Long installedAt;
        User user;
        final List<String> signIns = new ArrayList<>();
        Double lat, lon;
        int locationUpdates;
    }

    private static final Pattern HASHTAG = Pattern.compile("#([\\p{L}\\p{N}_]+)");
    private static final Set<String> KINDS = new HashSet<>(java.util.Arrays.asList("gift", "sale", "change"));
    private static final Set<String> PRIVACY = new HashSet<>(java.util.Arrays.asList(
            "public", "private_for_friends", "public_except_friends"));
    private static final List<String> STATUS_ORDER = java.util.Arrays.asList("sent", "delivered", "seen");
    static final int POPULAR_LIKES = 10;

    final Channels channels;
    String baseUrl = "";
    private long seq; // one sequence for every id: offers, deals, messages, comments... never collide
    private long lastTime;

    final Map<String, User> usersBySocial = new LinkedHashMap<>();
    final Map<String, User> usersByToken = new HashMap<>();
    final Map<Long, User> usersById = new HashMap<>();
    final Map<Long, Offer> offers = new LinkedHashMap<>();
    final Map<Long, Deal> deals = new LinkedHashMap<>();
    final Map<Long, Msg> messages = new HashMap<>();
    final Map<String, Long> hashtagIds = new LinkedHashMap<>();
    final List<Notification> notifications = new ArrayList<>();
    final Map<String, Device> devices = new LinkedHashMap<>();

    Store(Channels channels) {
        this.channels = channels;
    }

    private long nextId() {
        return ++seq;
    }

    /** Strictly increasing milliseconds, so that items made in one millisecond keep their order. */
    private long now() {
        long t = Math.max(System.currentTimeMillis(), lastTime + 1);
        lastTime = t;
        return t;
    }

    static String date(long ms) {
        // The second pattern that com.jalrivan.DateDeserializer tries; it keeps the milliseconds.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    // ---------------------------------------------------------------- request helpers

    static String str(JsonObject b, String k) {
        JsonElement e = b == null ? null : b.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static long num(JsonObject b, String k) {
        String s = str(b, k);
        if (s == null) throw new ApiError(400, "missing " + k);
        try {
            return (long) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new ApiError(400, "bad " + k);
        }
    }

    static Double dbl(JsonObject b, String k) {
        String s = str(b, k);
        if (s == null) return null;
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new ApiError(400, "bad " + k);
        }
    }

    static boolean bool(JsonObject b, String k) {
        JsonElement e = b == null ? null : b.get(k);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    static String tagName(String raw) {
        return raw == null ? "" : raw.replace("#", "").trim().toLowerCase(Locale.ROOT);
    }

    User auth(String token) {
        if (blank(token)) throw new ApiError(401, "no auth token");
        User u = usersByToken.get(token);
        if (u == null) throw new ApiError(401, "unknown auth token");
        return u;
    }

    User auth(JsonObject body) {
        return auth(str(body, "auth_token"));
    }

    User user(String socialId) {
        User u = usersBySocial.get(socialId);
        if (u == null) throw new ApiError(404, "no user " + socialId);
        return u;
    }

    Offer offer(long id, User viewer) {
        Offer o = offers.get(id);
        if (o == null || o.deleted || !visible(o, viewer)) throw new ApiError(404, "no offer " + id);
        return o;
    }

    Deal deal(long id, User viewer) {
        Deal d = deals.get(id);
        if (d == null) throw new ApiError(404, "no deal " + id);
        if (!d.party(viewer)) throw new ApiError(403, "not a party of deal " + id);
        return d;
    }

    boolean friends(User a, User b) {
        return a.following.containsKey(b.id) && b.following.containsKey(a.id);
    }

    boolean visible(Offer o, User v) {
        if (v == o.owner || "public".equals(o.privacy)) return true;
        boolean f = friends(o.owner, v);
        return "private_for_friends".equals(o.privacy) ? f : !f;
    }

    // ---------------------------------------------------------------- urls and shapes

    String avatarUrl(User u, boolean large) {
        return baseUrl + "/avatars/" + Backend.enc(u.socialId) + ".png" + (large ? "?size=large" : "");
    }

    String imageUrl(long offerId) {
        return baseUrl + "/images/" + offerId + ".jpg";
    }

    boolean sold(Offer o) {
        for (Deal d : deals.values()) if (d.offer == o && "completed".equals(d.status)) return true;
        return false;
    }

    Deal openDealOf(Offer o, User buyer) {
        for (Deal d : deals.values())
            if (d.offer == o && d.buyer == buyer && !"failed".equals(d.status)) return d;
        return null;
    }

    JsonObject offerJson(Offer o, User v) {
        JsonObject j = new JsonObject();
        j.addProperty("id", o.id);
        j.addProperty("kind", o.kind);
        j.addProperty("image_url", imageUrl(o.id));
        j.addProperty("description", o.description);
        j.addProperty("city", o.owner.city);
        j.addProperty("country", o.owner.country);
        j.addProperty("likes_count", o.likes.size());
        j.addProperty("comments_count", o.comments.size());
        j.addProperty("dislikes_count", o.dislikes.size());
        j.addProperty("user_name", o.owner.name);
        j.addProperty("user_avatar_url", avatarUrl(o.owner, false));
        j.addProperty("user_social_id", o.owner.socialId);
        boolean sold = sold(o);
        Deal mine = openDealOf(o, v);
        String badge = sold ? "sold" : mine != null ? "grabbed" : o.favorites.contains(v.id) ? "favorite"
                : o.likes.size() >= POPULAR_LIKES ? "popular" : "none";
        j.addProperty("badge", badge);
        j.addProperty("grabbed", v == o.owner ? "forbidden" : mine != null ? "yes" : sold ? "forbidden" : "no");
        j.addProperty("liked", o.likes.contains(v.id));
        j.addProperty("disliked", o.dislikes.contains(v.id));
        j.addProperty("commentable", true);
        j.addProperty("selected", false);
        j.addProperty("created_at", date(o.createdAt));
        JsonArray tags = new JsonArray();
        for (String t : o.hashtags) tags.add("#" + t);
        j.add("hashtags", tags);
        j.addProperty("price", o.price > 0 ? String.valueOf(o.price) : "");
        j.addProperty("currency", o.currency);
        return j;
    }

    long offersCount(User u) {
        long n = 0;
        for (Offer o : offers.values()) if (o.owner == u && !o.deleted) n++;
        return n;
    }

    long followersCount(User u) {
        long n = 0;
        for (User x : usersBySocial.values()) if (x.following.containsKey(u.id)) n++;
        return n;
    }

    JsonObject profileJson(User u, User v) {
        JsonObject j = new JsonObject();
        j.addProperty("user_name", u.name);
        j.addProperty("avatar_url", avatarUrl(u, false));
        j.addProperty("large_avatar_url", avatarUrl(u, true));
        j.addProperty("offers_count", offersCount(u));
        long dealsCount = 0, completed = 0;
        for (Deal d : deals.values())
            if (d.party(u)) {
                dealsCount++;
                if ("completed".equals(d.status)) completed++;
            }
        j.addProperty("deals_count", dealsCount);
        j.addProperty("followers_count", followersCount(u));
        j.addProperty("following_count", u.following.size());
        j.addProperty("rating", completed);
        j.addProperty("social_id", u.socialId);
        j.addProperty("followed_by_me", v.following.containsKey(u.id));
        j.addProperty("city", u.city);
        j.addProperty("country", u.country);
        return j;
    }

    JsonObject messageJson(Msg m) {
        JsonObject j = new JsonObject();
        j.addProperty("id", m.id);
        j.addProperty("sender_id", m.sender.socialId);
        j.addProperty("recipient_id", m.recipient.socialId);
        j.addProperty("body", m.body);
        j.addProperty("created_at", date(m.createdAt));
        j.addProperty("is_proposal", m.proposal);
        j.addProperty("status", m.status);
        j.addProperty("deal_id", m.deal.id);
        j.addProperty("offer_ids", m.offerIds);
        return j;
    }

    private JsonArray dOffers(List<Long> ids) {
        JsonArray a = new JsonArray();
        for (long id : ids) {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("image_url", imageUrl(id));
            a.add(o);
        }
        return a;
    }

    JsonObject dealJson(Deal d, User v) {
        JsonObject j = new JsonObject();
        j.addProperty("id", d.id);
        j.addProperty("owner_id", d.owner.socialId);
        j.addProperty("owner_avatar", avatarUrl(d.owner, false));
        j.addProperty("owner_name", d.owner.name);
        j.addProperty("buyer_id", d.buyer.socialId);
        j.addProperty("buyer_avatar", avatarUrl(d.buyer, false));
        j.addProperty("buyer_name", d.buyer.name);
        j.addProperty("offer_image", imageUrl(d.offer.id));
        boolean open = "created".equals(d.status);
        j.addProperty("can_propose_completion", open && d.proposedBy == null);
        j.addProperty("can_complete_deal", open && d.proposedBy != null && d.proposedBy != v);
        j.addProperty("can_leave_deal", open);
        j.addProperty("can_rate_other_party", "completed".equals(d.status));
        j.addProperty("can_report_abuse", true);
        j.addProperty("can_delete_deal_chat", !open);
        j.addProperty("status", d.status);
        j.addProperty("owner_payment_amount", d.ownerAmount);
        j.addProperty("owner_payment_currency", d.ownerCurrency);
        j.addProperty("buyer_payment_amount", d.buyerAmount);
        j.addProperty("buyer_payment_currency", d.buyerCurrency);
        j.add("buyer_offers", dOffers(d.buyerOffers));
        j.add("owner_offers", dOffers(d.ownerOffers));
        JsonArray ms = new JsonArray();
        for (Msg m : d.messages) ms.add(messageJson(m));
        j.add("messages", ms);
        return j;
    }

    JsonObject dealEntryJson(Deal d, User v) {
        JsonObject j = new JsonObject();
        j.addProperty("id", d.id);
        j.addProperty("owner_name", d.owner.name);
        j.addProperty("buyer_id", d.buyer.socialId);
        j.addProperty("buyer_avatar", avatarUrl(d.buyer, false));
        j.addProperty("buyer_name", d.buyer.name);
        j.addProperty("offer_id", d.offer.id);
        j.addProperty("offer_image", imageUrl(d.offer.id));
        j.addProperty("status", d.status);
        boolean unseen = false;
        for (Msg m : d.messages) if (m.recipient == v && !"seen".equals(m.status)) unseen = true;
        j.addProperty("badge", "failed".equals(d.status) ? "failed" : "completed".equals(d.status) ? "closed"
                : unseen ? "new" : d.owner == v ? "my" : "none");
        j.addProperty("owner_id", d.owner.socialId);
        j.addProperty("owner_avatar", avatarUrl(d.owner, false));
        j.add("last_message", messageJson(d.messages.get(d.messages.size() - 1)));
        return j;
    }

    private void notify(User to, User actor, String eventType, String action, String actionId, String text) {
        if (to == null || to == actor) return;
        Notification n = new Notification();
        n.id = nextId();
        n.createdAt = now() / 1000;
        n.to = to;
        n.eventType = eventType;
        n.action = action;
        n.actionId = actionId;
        n.text = text;
        n.display = actor.name;
        n.imageUrl = avatarUrl(actor, false);
        notifications.add(n);
    }

    // ---------------------------------------------------------------- auth and devices

    synchronized JsonObject signIn(String kind, String accessToken, String socialId) {
        if (blank(accessToken) || blank(socialId)) throw new ApiError(400, "missing token or id");
        User u = usersBySocial.get(socialId);
        if (u == null) {
            u = new User();
            u.id = nextId();
            u.kind = kind;
            u.socialId = socialId;
            u.token = UUID.randomUUID().toString().replace("-", "");
            u.name = "User " + socialId;
            usersBySocial.put(socialId, u);
            usersByToken.put(u.token, u);
            usersById.put(u.id, u);
        }
        JsonObject j = new JsonObject();
        j.addProperty("auth_token", u.token);
        return j;
    }

    synchronized void setProfile(String socialId, String name, String city, String country) {
        User u = user(socialId);
        if (name != null) u.name = name;
        u.city = city;
        u.country = country;
    }

    private Device device(String uuid) {
        if (blank(uuid)) throw new ApiError(400, "missing uuid");
        return devices.computeIfAbsent(uuid, k -> {
            Device d = new Device();
            d.uuid = k;
            return d;
        });
    }

    synchronized JsonObject track(String what, JsonObject b) {
        JsonObject j = new JsonObject();
        if ("install".equals(what)) {
            Device d = device(str(b, "uuid"));
            if (d.installedAt == null) d.installedAt = now();
        } else if ("sign_in".equals(what)) {
            User u = auth(b);
            Device d = device(str(b, "uuid"));
            d.user = u;
            d.signIns.add(u.socialId);
        } else if ("location".equals(what)) {
            Double lat = dbl(b, "latitude"), lon = dbl(b, "longitude");
            if (lat == null || lon == null) throw new ApiError(400, "missing latitude or longitude");
            Device d = device(str(b, "uuid"));
            d.lat = lat;
            d.lon = lon;
            d.locationUpdates++;
            if (d.user != null) {
                d.user.lat = lat;
                d.user.lon = lon;
            }
        } else {
            throw new ApiError(404, "no route");
        }
        j.addProperty("status", "ok");
        return j;
    }

    // ---------------------------------------------------------------- offers

    synchronized JsonObject createOffer(JsonObject b) {
        User u = auth(b);
        String data = str(b, "image_data");
        if (blank(data)) throw new ApiError(400, "missing image_data");
        byte[] img;
        try {
            int comma = data.startsWith("data:") ? data.indexOf(',') : -1;
            img = Base64.getMimeDecoder().decode(data.substring(comma + 1));
        } catch (IllegalArgumentException e) {
            throw new ApiError(400, "image_data is not base64");
        }
        if (img.length == 0) throw new ApiError(400, "empty image");
        String description = str(b, "description");
        if (blank(description)) throw new ApiError(400, "missing description");
        String kind = str(b, "kind");
        if (blank(kind)) throw new ApiError(400, "missing kind");
        for (String k : kind.split("/"))
            if (!KINDS.contains(k)) throw new ApiError(400, "bad kind " + kind);
        int price = (int) (str(b, "price") == null ? 0 : num(b, "price"));
        if (price < 0) throw new ApiError(400, "bad price");
        if (kind.contains("sale") && price == 0) throw new ApiError(400, "a sale needs a price");
        String privacy = blank(str(b, "privacy")) ? "public" : str(b, "privacy");
        if (!PRIVACY.contains(privacy)) throw new ApiError(400, "bad privacy " + privacy);

        Offer o = new Offer();
        o.id = nextId();
        o.createdAt = now();
        o.owner = u;
        o.kind = kind;
        o.description = description;
        o.privacy = privacy;
        o.price = price;
        o.currency = str(b, "currency");
        o.image = img;
        o.imageType = img.length > 3 && (img[0] & 0xff) == 0x89 && img[1] == 'P' ? "image/png" : "image/jpeg";
        JsonElement loc = b.get("location");
        if (loc != null && loc.isJsonObject()) {
            o.lat = dbl(loc.getAsJsonObject(), "latitude");
            o.lon = dbl(loc.getAsJsonObject(), "longitude");
            if (o.lat != null && o.lon != null) {
                u.lat = o.lat;
                u.lon = o.lon;
            }
        }
        Matcher m = HASHTAG.matcher(description);
        LinkedHashSet<String> tags = new LinkedHashSet<>();
        while (m.find()) tags.add(m.group(1).toLowerCase(Locale.ROOT));
        o.hashtags = new ArrayList<>(tags);
        for (String t : tags) hashtagIds.computeIfAbsent(t, k -> nextId());
        offers.put(o.id, o);

        for (User x : usersBySocial.values()) {
            if (x == u || !visible(o, x)) continue;
            if (x.following.containsKey(u.id)) {
                notify(x, u, "new_offer", "show_offer", String.valueOf(o.id), u.name + " posted a new offer");
            } else {
                for (String t : o.hashtags)
                    if (x.hashtags.contains(t)) {
                        notify(x, u, "hashtag_offer", "show_hashtag", t, u.name + " posted an offer in #" + t);
                        break;
                    }
            }
        }
        return offerJson(o, u);
    }

    synchronized JsonObject deleteOffers(JsonObject b) {
        User u = auth(b);
        JsonElement ids = b.get("offer_ids");
        if (ids == null || !ids.isJsonArray() || ids.getAsJsonArray().size() == 0)
            throw new ApiError(400, "missing offer_ids");
        List<Offer> list = new ArrayList<>();
        for (JsonElement e : ids.getAsJsonArray()) {
            Offer o = offer(e.getAsLong(), u);
            if (o.owner != u) throw new ApiError(403, "offer " + o.id + " is not yours");
            list.add(o);
        }
        JsonArray done = new JsonArray();
        for (Offer o : list) {
            o.deleted = true;
            done.add(o.id);
        }
        JsonObject j = new JsonObject();
        j.add("deleted", done);
        return j;
    }

    synchronized JsonObject fetchOffer(String token, long id) {
        User u = auth(token);
        return offerJson(offer(id, u), u);
    }

    /** like / dislike and their undo (undo = DELETE). Like and dislike exclude each other. */
    synchronized JsonObject react(JsonObject b, boolean like, boolean undo) {
        User u = auth(b);
        Offer o = offer(num(b, "offer_id"), u);
        Set<Long> set = like ? o.likes : o.dislikes, other = like ? o.dislikes : o.likes;
        if (undo) {
            set.remove(u.id);
        } else {
            other.remove(u.id);
            if (set.add(u.id) && like)
                notify(o.owner, u, "like", "show_offer", String.valueOf(o.id), u.name + " liked your offer");
        }
        return offerJson(o, u);
    }

    synchronized JsonObject favorite(JsonObject b) {
        User u = auth(b);
        Offer o = offer(num(b, "offer_id"), u);
        if (o.owner == u) throw new ApiError(403, "own offer");
        o.favorites.remove(u.id);
        o.favorites.add(u.id); // re-adding moves it to the newest place
        return offerJson(o, u);
    }

    // ---------------------------------------------------------------- comments

    JsonObject commentJson(Comment c, User v) {
        JsonObject j = new JsonObject();
        j.addProperty("id", c.id);
        j.addProperty("offer_id", c.offerId);
        long sid = 0;
        try {
            sid = Long.parseLong(c.sender.socialId);
        } catch (NumberFormatException ignored) {
            // Comment.sender_id is a long in the app; a non-numeric social id cannot be carried.
        }
        j.addProperty("sender_id", sid);
        j.addProperty("sender_name", c.sender.name);
        j.addProperty("sender_avatar_url", avatarUrl(c.sender, false));
        j.addProperty("body", c.body);
        j.addProperty("created_at", date(c.createdAt));
        j.addProperty("deletable", v == c.sender || v == offers.get(c.offerId).owner);
        return j;
    }

    synchronized JsonArray comments(String token, long offerId) {
        User u = auth(token);
        JsonArray a = new JsonArray();
        for (Comment c : offer(offerId, u).comments) a.add(commentJson(c, u));
        return a;
    }

    synchronized JsonObject sendComment(JsonObject b) {
        User u = auth(b);
        Offer o = offer(num(b, "offer_id"), u);
        String body = str(b, "body");
        if (blank(body)) throw new ApiError(400, "empty comment");
        Comment c = new Comment();
        c.id = nextId();
        c.offerId = o.id;
        c.sender = u;
        c.body = body;
        c.createdAt = now();
        o.comments.add(c);
        notify(o.owner, u, "comment", "show_offer", String.valueOf(o.id), u.name + " commented: " + body);
        return commentJson(c, u);
    }

    // ---------------------------------------------------------------- feeds

    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double r = Math.toRadians(lat2 - lat1), s = Math.toRadians(lon2 - lon1);
        double a = Math.sin(r / 2) * Math.sin(r / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(s / 2) * Math.sin(s / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static long longParam(Map<String, String> q, String k, long dflt) {
        String s = q.get(k);
        if (blank(s)) return dflt;
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, "bad " + k);
        }
    }

    /** Newest first, offers with id below the cursor (when > 0), at most limit of them. */
    private List<Offer> page(User v, Predicate<Offer> filter, Map<String, String> q, long dfltLimit) {
        long before = longParam(q, "shown_before_offer", 0);
        long limit = Math.min(longParam(q, "limit", dfltLimit), 200);
        List<Offer> all = new ArrayList<>(offers.values());
        Collections.reverse(all);
        List<Offer> out = new ArrayList<>();
        for (Offer o : all) {
            if (out.size() >= limit) break;
            if (o.deleted || !visible(o, v) || (before > 0 && o.id >= before) || !filter.test(o)) continue;
            out.add(o);
        }
        return out;
    }

    /** UserFeedChunk: the app reads a missing "offers" as the end of the feed (it fails on []). */
    private JsonObject chunk(List<Offer> list, User v) {
        JsonObject j = new JsonObject();
        if (!list.isEmpty()) {
            JsonArray a = new JsonArray();
            for (Offer o : list) a.add(offerJson(o, v));
            j.add("offers", a);
        }
        return j;
    }

    synchronized JsonObject feed(String token, Map<String, String> q) {
        final User v = auth(token);
        Predicate<Offer> f = o -> true;
        String kind = q.get("kind");
        if (!blank(kind)) {
            final Set<String> kinds = new HashSet<>(java.util.Arrays.asList(kind.toLowerCase(Locale.ROOT).split("/")));
            f = f.and(o -> {
                for (String k : o.kind.split("/")) if (kinds.contains(k)) return true;
                return false;
            });
        }
        String scope = q.get("scope");
        if (!blank(scope)) {
            Predicate<Offer> users = o -> v.following.containsKey(o.owner.id);
            Predicate<Offer> tags = o -> {
                for (String t : o.hashtags) if (v.hashtags.contains(t)) return true;
                return false;
            };
            switch (scope) {
                case "from_followed_users": f = f.and(users); break;
                case "with_subscribed_hashtags": f = f.and(tags); break;
                case "users_and_hashtags": f = f.and(users.or(tags)); break;
                case "from_friends": f = f.and(o -> friends(v, o.owner)); break;
                default: throw new ApiError(400, "bad scope " + scope);
            }
        }
        String distance = q.get("distance");
        if (!blank(distance) && v.lat != null && v.lon != null) {
            final double max;
            try {
                max = Double.parseDouble(distance.replaceAll("[^0-9.]", ""));
            } catch (NumberFormatException e) {
                throw new ApiError(400, "bad distance " + distance);
            }
            f = f.and(o -> o.lat != null && o.lon != null && km(v.lat, v.lon, o.lat, o.lon) <= max);
        }
        String hashtag = q.get("hashtag");
        if (hashtag == null) return chunk(page(v, f, q, 20), v);

        final String tag = tagName(hashtag);
        if (tag.isEmpty()) throw new ApiError(400, "empty hashtag");
        List<Offer> list = page(v, f.and(o -> o.hashtags.contains(tag)), q, 5);
        JsonObject j = new JsonObject();
        j.addProperty("name", "#" + tag);
        j.addProperty("followed", v.hashtags.contains(tag));
        long followers = 0;
        for (User x : usersBySocial.values()) if (x.hashtags.contains(tag)) followers++;
        j.addProperty("followers", followers);
        j.addProperty("offers_count", tagOffers(tag));
        JsonArray a = new JsonArray();
        for (Offer o : list) a.add(offerJson(o, v));
        j.add("offers", a);
        return j;
    }

    private long tagOffers(String tag) {
        long n = 0;
        for (Offer o : offers.values()) if (!o.deleted && o.hashtags.contains(tag)) n++;
        return n;
    }

    synchronized JsonObject feedByUser(String token, String socialId) {
        User v = auth(token);
        final User u = user(socialId);
        v.feedViewed.put(u.id, now());
        return chunk(page(v, o -> o.owner == u, new HashMap<>(), Long.MAX_VALUE), v);
    }

    synchronized JsonObject favorites(String token) {
        User v = auth(token);
        List<Offer> list = new ArrayList<>();
        for (Offer o : offers.values()) if (!o.deleted && visible(o, v) && o.favorites.contains(v.id)) list.add(o);
        Collections.reverse(list);
        return chunk(list, v);
    }

    // ---------------------------------------------------------------- users, follows, hashtags

    synchronized JsonObject profile(String token, String socialId) {
        User v = auth(token);
        return profileJson(user(socialId), v);
    }

    synchronized JsonArray followings(String token, String socialId) {
        User v = auth(token);
        JsonArray a = new JsonArray();
        for (long id : user(socialId).following.keySet()) a.add(profileJson(usersById.get(id), v));
        return a;
    }

    synchronized JsonArray followers(String token, String socialId) {
        User v = auth(token);
        User u = user(socialId);
        JsonArray a = new JsonArray();
        for (User x : usersBySocial.values()) if (x.following.containsKey(u.id)) a.add(profileJson(x, v));
        return a;
    }

    synchronized JsonObject follow(JsonObject b, boolean on) {
        User v = auth(b);
        User u = user(str(b, "social_id"));
        if (u == v) throw new ApiError(400, "cannot follow yourself");
        if (on) {
            if (!v.following.containsKey(u.id)) {
                v.following.put(u.id, now());
                notify(u, v, "follow", "show_user", v.socialId, v.name + " started following you");
            }
        } else {
            v.following.remove(u.id);
        }
        return profileJson(u, v);
    }

    synchronized JsonObject subscribeHashtag(JsonObject b, boolean on) {
        User v = auth(b);
        String tag = tagName(str(b, "hashtag"));
        if (tag.isEmpty()) throw new ApiError(400, "missing hashtag");
        if (on) {
            hashtagIds.computeIfAbsent(tag, k -> nextId());
            v.hashtags.add(tag);
        } else {
            v.hashtags.remove(tag);
        }
        JsonObject j = new JsonObject();
        j.addProperty("name", "#" + tag);
        j.addProperty("followed", v.hashtags.contains(tag));
        return j;
    }

    synchronized JsonObject subscriptions(String token, String socialId) {
        User v = auth(token);
        User u = user(socialId);
        JsonArray users = new JsonArray();
        for (Map.Entry<Long, Long> e : u.following.entrySet()) {
            User x = usersById.get(e.getKey());
            long since = Math.max(e.getValue(), u.feedViewed.getOrDefault(x.id, 0L));
            long fresh = 0;
            for (Offer o : offers.values())
                if (o.owner == x && !o.deleted && o.createdAt > since && visible(o, u)) fresh++;
            JsonObject j = new JsonObject();
            j.addProperty("social_id", x.socialId);
            j.addProperty("name", x.name);
            j.addProperty("avatar_url", avatarUrl(x, false));
            j.addProperty("new_offers_count", fresh);
            users.add(j);
        }
        JsonArray tags = new JsonArray();
        for (String t : u.hashtags) {
            JsonObject j = new JsonObject();
            j.addProperty("id", hashtagIds.get(t));
            j.addProperty("name", "#" + t);
            j.addProperty("subscribed_by_me", v.hashtags.contains(t));
            tags.add(j);
        }
        JsonObject j = new JsonObject();
        j.add("users", users);
        j.add("hashtags", tags);
        return j;
    }

    synchronized JsonObject search(String token, String query) {
        auth(token);
        JsonObject j = new JsonObject();
        j.addProperty("query", query);
        JsonArray users = new JsonArray(), tags = new JsonArray();
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        String tq = tagName(q);
        if (!q.isEmpty()) {
            List<Object[]> found = new ArrayList<>();
            for (User u : usersBySocial.values()) {
                double rank = Math.max(rank(u.name.toLowerCase(Locale.ROOT), q), rank(u.socialId.toLowerCase(Locale.ROOT), q));
                if (rank > 0) found.add(new Object[]{u, rank, offersCount(u)});
            }
            found.sort(BY_RANK);
            for (Object[] f : found) {
                User u = (User) f[0];
                JsonObject s = new JsonObject();
                s.addProperty("social_id", u.socialId);
                s.addProperty("name", u.name);
                s.addProperty("avatar_url", avatarUrl(u, false));
                s.addProperty("offers_count", (Long) f[2]);
                s.addProperty("search_rank", (Double) f[1]);
                users.add(s);
            }
            if (!tq.isEmpty()) {
                List<Object[]> ft = new ArrayList<>();
                for (Map.Entry<String, Long> e : hashtagIds.entrySet()) {
                    double rank = rank(e.getKey(), tq);
                    if (rank > 0) ft.add(new Object[]{e, rank, tagOffers(e.getKey())});
                }
                ft.sort(BY_RANK);
                for (Object[] f : ft) {
                    @SuppressWarnings("unchecked") Map.Entry<String, Long> e = (Map.Entry<String, Long>) f[0];
                    JsonObject s = new JsonObject();
                    s.addProperty("id", e.getValue());
                    s.addProperty("name", "#" + e.getKey());
                    s.addProperty("offers_count", (Long) f[2]);
                    tags.add(s);
                }
            }
        }
        j.add("users", users);
        j.add("hashtags", tags);
        return j;
    }

    /** Search results as {item, rank, offers count}: best rank first, then more offers. */
    private static final Comparator<Object[]> BY_RANK = (a, b) -> Double.compare((Double) b[1], (Double) a[1]) != 0
            ? Double.compare((Double) b[1], (Double) a[1]) : Long.compare((Long) b[2], (Long) a[2]);

    private static double rank(String text, String q) {
        return text.equals(q) ? 1.0 : text.startsWith(q) ? 0.75 : text.contains(q) ? 0.5 : 0;
    }

    // ---------------------------------------------------------------- deals and messages

    private Msg addMessage(Deal d, User sender, String body, boolean proposal, String offerIds) {
        Msg m = new Msg();
        m.id = nextId();
        m.createdAt = now();
        m.deal = d;
        m.sender = sender;
        m.recipient = d.other(sender);
        m.body = body;
        m.proposal = proposal;
        m.offerIds = offerIds;
        d.messages.add(m);
        messages.put(m.id, m);
        channels.publish("deal:" + d.id, messageJson(m));
        return m;
    }

    private void alert(User to, User from, Deal d, String text) {
        JsonObject a = new JsonObject();
        a.addProperty("event_type", "new_message");
        a.addProperty("action", "show_chat");
        a.addProperty("action_id", String.valueOf(d.id));
        a.addProperty("display", from.name);
        a.addProperty("text", text);
        a.addProperty("image_url", avatarUrl(from, false));
        channels.publish("user:" + to.socialId, a);
    }

    synchronized JsonObject grab(JsonObject b) {
        User u = auth(b);
        Offer o = offer(num(b, "offer_id"), u);
        if (o.owner == u) throw new ApiError(403, "cannot grab your own offer");
        Deal d = openDealOf(o, u);
        if (d != null) return dealJson(d, u);
        if (sold(o)) throw new ApiError(409, "offer " + o.id + " is sold");
        d = new Deal();
        d.id = nextId();
        d.offer = o;
        d.owner = o.owner;
        d.buyer = u;
        d.ownerOffers.add(o.id);
        deals.put(d.id, d);
        // The deal opens with the buyer's message showing the grabbed offer (ChatAdapter hides "...").
        addMessage(d, u, "...", false, String.valueOf(o.id));
        alert(o.owner, u, d, u.name + " grabbed your offer");
        notify(o.owner, u, "grab", "show_chat", String.valueOf(d.id), u.name + " grabbed your offer");
        return dealJson(d, u);
    }

    synchronized JsonArray deals(String token) {
        User v = auth(token);
        List<Deal> list = new ArrayList<>();
        for (Deal d : deals.values()) if (d.party(v)) list.add(d);
        list.sort((a, b) -> Long.compare(b.messages.get(b.messages.size() - 1).createdAt,
                a.messages.get(a.messages.size() - 1).createdAt));
        JsonArray a = new JsonArray();
        for (Deal d : list) a.add(dealEntryJson(d, v));
        return a;
    }

    synchronized JsonObject getDeal(String token, long id) {
        User v = auth(token);
        return dealJson(deal(id, v), v);
    }

    synchronized JsonArray freshMessages(String token, Map<String, String> q) {
        User v = auth(token);
        long after = longParam(q, "created_at_after", Long.MIN_VALUE / 1000);
        List<Msg> list = new ArrayList<>();
        for (Deal d : deals.values())
            if (d.party(v))
                for (Msg m : d.messages) if (m.createdAt > after * 1000) list.add(m);
        list.sort((a, b) -> Long.compare(a.createdAt, b.createdAt));
        JsonArray a = new JsonArray();
        for (Msg m : list) a.add(messageJson(m));
        return a;
    }

    /**
     * A text message, a completion proposal (is_proposal with no offers or payment) or new terms:
     * offer_ids (the whole selection of both sides, split by each offer's owner) and/or a payment
     * (its payee's side gets the amount). New terms withdraw a pending completion proposal.
     */
    synchronized JsonObject sendMessage(JsonObject b) {
        User u = auth(b);
        Deal d = deal(num(b, "deal_id"), u);
        String text = str(b, "body");
        boolean isProposal = bool(b, "is_proposal");
        JsonElement idsEl = b.get("offer_ids");
        JsonArray ids = idsEl != null && idsEl.isJsonArray() ? idsEl.getAsJsonArray() : null;
        JsonElement payEl = b.get("payment");
        JsonObject pay = payEl != null && payEl.isJsonObject() ? payEl.getAsJsonObject() : null;
        boolean terms = ids != null || pay != null;
        if ((terms || isProposal) && !"created".equals(d.status))
            throw new ApiError(409, "deal " + d.id + " is " + d.status);
        if (!terms && !isProposal && blank(text)) throw new ApiError(400, "empty message");

        String offerIds = null, body = text;
        if (terms) {
            List<Long> own = new ArrayList<>(), buy = new ArrayList<>();
            if (ids != null) {
                for (JsonElement e : ids) {
                    Offer o = offers.get(e.getAsLong());
                    if (o == null || o.deleted) throw new ApiError(400, "no offer " + e.getAsString());
                    List<Long> side = o.owner == d.owner ? own : o.owner == d.buyer ? buy : null;
                    if (side == null) throw new ApiError(400, "offer " + o.id + " belongs to neither party");
                    if (!side.contains(o.id)) side.add(o.id);
                }
            }
            long amount = 0;
            String currency = null;
            if (pay != null) {
                amount = num(pay, "amount");
                currency = str(pay, "currency");
                String payee = str(pay, "payee");
                if (amount < 0) throw new ApiError(400, "bad amount");
                if (amount > 0 && blank(currency)) throw new ApiError(400, "missing currency");
                if (d.owner.socialId.equals(payee)) {
                    d.ownerAmount = amount;
                    d.ownerCurrency = amount > 0 ? currency : null;
                } else if (d.buyer.socialId.equals(payee)) {
                    d.buyerAmount = amount;
                    d.buyerCurrency = amount > 0 ? currency : null;
                } else {
                    throw new ApiError(400, "payee is neither party");
                }
            }
            if (ids != null) {
                d.ownerOffers = own;
                d.buyerOffers = buy;
                StringBuilder sb = new StringBuilder();
                for (long id : own) sb.append(sb.length() > 0 ? "," : "").append(id);
                for (long id : buy) sb.append(sb.length() > 0 ? "," : "").append(id);
                offerIds = sb.length() > 0 ? sb.toString() : null;
            }
            d.proposedBy = null;
            if (blank(body)) body = amount > 0 ? amount + " " + currency : "...";
        } else if (isProposal) {
            if (d.proposedBy != null) throw new ApiError(409, "completion already proposed");
            d.proposedBy = u;
            if (blank(body)) body = u.name + " proposes to complete the deal";
        }
        boolean generated = blank(text);
        Msg m = addMessage(d, u, body, terms || isProposal, offerIds);
        String preview = "...".equals(body) ? u.name + " proposed offers"
                : generated && !terms ? body : u.name + ": " + body;
        alert(m.recipient, u, d, preview);
        notify(m.recipient, u, "new_message", "show_chat", String.valueOf(d.id), preview);
        return messageJson(m);
    }

    /**
     * Moves messages to the recipient forward (sent, delivered, seen). The id is a message id
     * (this and the earlier ones of the deal change) or, as PubNubDispatcher sends it, a deal id
     * (all of the deal's messages change). Each change is published on the deal's channel.
     */
    synchronized JsonObject updateMessageStatus(JsonObject b) {
        User u = auth(b);
        String status = str(b, "status");
        if (!"delivered".equals(status) && !"seen".equals(status)) throw new ApiError(400, "bad status " + status);
        long id = num(b, "id");
        Deal d;
        long upTo;
        Msg target = messages.get(id);
        if (target != null) {
            d = target.deal;
            if (target.recipient != u) throw new ApiError(403, "not the recipient of message " + id);
            upTo = target.createdAt;
        } else if (deals.containsKey(id)) {
            d = deal(id, u);
            upTo = Long.MAX_VALUE;
        } else {
            throw new ApiError(404, "no message or deal " + id);
        }
        JsonArray changed = new JsonArray();
        for (Msg m : d.messages) {
            if (m.recipient != u || m.createdAt > upTo) continue;
            if (STATUS_ORDER.indexOf(m.status) < STATUS_ORDER.indexOf(status)) {
                m.status = status;
                JsonObject ev = new JsonObject();
                ev.addProperty("status", status);
                ev.addProperty("id", m.id);
                channels.publish("deal:" + d.id, ev);
                changed.add(m.id);
            }
        }
        JsonObject j = new JsonObject();
        j.addProperty("status", status);
        j.add("changed", changed);
        return j;
    }

    synchronized JsonObject finishDeal(JsonObject b) {
        User u = auth(b);
        Deal d = deal(num(b, "id"), u);
        String status = str(b, "status");
        if (!"created".equals(d.status)) throw new ApiError(409, "deal " + d.id + " is " + d.status);
        User other = d.other(u);
        if ("completed".equals(status)) {
            if (d.proposedBy == null || d.proposedBy == u)
                throw new ApiError(409, "the other party has not proposed completion");
            d.status = "completed";
            notify(other, u, "deal_completed", "show_chat", String.valueOf(d.id), u.name + " completed the deal");
        } else if ("failed".equals(status) || "left".equals(status)) {
            d.status = "failed";
            notify(other, u, "deal_failed", "show_chat", String.valueOf(d.id), u.name + " left the deal");
        } else {
            throw new ApiError(400, "bad status " + status);
        }
        return dealJson(d, u);
    }

    // ---------------------------------------------------------------- notifications

    synchronized JsonElement notifications(String token, Map<String, String> q) {
        User v = auth(token);
        long limit = longParam(q, "limit", 10), offset = longParam(q, "offset", 0);
        if (limit < 0 || offset < 0) throw new ApiError(400, "bad limit or offset");
        List<Notification> mine = new ArrayList<>();
        for (Notification n : notifications) if (n.to == v) mine.add(n);
        Collections.reverse(mine);
        JsonArray a = new JsonArray();
        for (long i = offset; i < mine.size() && i < offset + limit; i++) {
            Notification n = mine.get((int) i);
            JsonObject j = new JsonObject();
            j.addProperty("id", n.id);
            j.addProperty("action", n.action);
            j.addProperty("action_id", n.actionId);
            j.addProperty("display", n.display);
            j.addProperty("text", n.text);
            j.addProperty("image_url", n.imageUrl);
            j.addProperty("event_type", n.eventType);
            j.addProperty("created_at", n.createdAt);
            a.add(j);
        }
        // NotificationsActivity shows its "no items" text only for a null answer.
        return a.size() == 0 ? JsonNull.INSTANCE : a;
    }

    // ---------------------------------------------------------------- images

    synchronized Offer image(long id) {
        Offer o = offers.get(id);
        if (o == null) throw new ApiError(404, "no image " + id);
        return o;
    }

    synchronized String avatarSeed(String socialId) {
        return user(socialId).socialId;
    }

    // ---------------------------------------------------------------- state for tests

    private static JsonArray socialIds(Iterable<Long> userIds, Map<Long, User> byId) {
        JsonArray a = new JsonArray();
        for (long id : userIds) a.add(byId.get(id).socialId);
        return a;
    }

    synchronized JsonObject snapshot() {
        JsonObject s = new JsonObject();
        JsonArray users = new JsonArray();
        for (User u : usersBySocial.values()) {
            JsonObject j = new JsonObject();
            j.addProperty("social_id", u.socialId);
            j.add("following", socialIds(u.following.keySet(), usersById));
            JsonArray tags = new JsonArray();
            for (String t : u.hashtags) tags.add(t);
            j.add("hashtags", tags);
            users.add(j);
        }
        s.add("users", users);
        JsonArray os = new JsonArray();
        for (Offer o : offers.values()) {
            JsonObject j = new JsonObject();
            j.addProperty("id", o.id);
            j.addProperty("owner", o.owner.socialId);
            j.addProperty("kind", o.kind);
            j.addProperty("privacy", o.privacy);
            j.addProperty("price", o.price);
            j.addProperty("currency", o.currency);
            j.addProperty("latitude", o.lat);
            j.addProperty("longitude", o.lon);
            j.addProperty("deleted", o.deleted);
            j.add("likes", socialIds(o.likes, usersById));
            j.add("dislikes", socialIds(o.dislikes, usersById));
            JsonArray cs = new JsonArray();
            for (Comment c : o.comments) cs.add(c.id);
            j.add("comments", cs);
            os.add(j);
        }
        s.add("offers", os);
        JsonArray ds = new JsonArray();
        for (Deal d : deals.values()) {
            JsonObject j = new JsonObject();
            j.addProperty("id", d.id);
            JsonArray ms = new JsonArray();
            for (Msg m : d.messages) ms.add(messageJson(m));
            j.add("messages", ms);
            ds.add(j);
        }
        s.add("deals", ds);
        JsonArray dev = new JsonArray();
        for (Device d : devices.values()) {
            JsonObject j = new JsonObject();
            j.addProperty("uuid", d.uuid);
            j.addProperty("installed", d.installedAt != null);
            JsonArray si = new JsonArray();
            for (String x : d.signIns) si.add(x);
            j.add("sign_ins", si);
            j.addProperty("latitude", d.lat);
            j.addProperty("longitude", d.lon);
            j.addProperty("location_updates", d.locationUpdates);
            dev.add(j);
        }
        s.add("devices", dev);
        s.add("push", channels.pushRegistrations());
        return s;
    }
}
