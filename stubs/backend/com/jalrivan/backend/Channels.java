// Stands in for PubNub's realtime network (channels "deal:<id>" and "user:<social id>"): an
// in-memory log per channel that the PubNub client replacement (stubs/java/com/pubnub/api)
// long-polls through Backend's /pubnub/* routes, plus the push registrations it records.
package com.jalrivan.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Channels {
    private final Map<String, List<JsonObject>> log = new HashMap<>();
    private final Map<String, Set<String>> push = new LinkedHashMap<>();
    private boolean closed;

    private List<JsonObject> of(String channel) {
        return log.computeIfAbsent(channel, c -> new ArrayList<>());
    }

    /** Appends a copy of the message to the channel and wakes its pollers; answers its position. */
    synchronized long publish(String channel, JsonObject message) {
        List<JsonObject> l = of(channel);
        l.add(message.deepCopy());
        notifyAll();
        return l.size() - 1;
    }

    /**
     * Answers {"next":M,"messages":[...]}: the messages from position since on, waiting up to
     * waitMs while there are none. since < 0 (or past the end) answers only the current position.
     */
    synchronized JsonObject poll(String channel, long since, long waitMs) throws InterruptedException {
        List<JsonObject> l = of(channel);
        JsonObject out = new JsonObject();
        JsonArray msgs = new JsonArray();
        if (since >= 0 && since <= l.size()) {
            long deadline = System.currentTimeMillis() + waitMs;
            while (l.size() == since && !closed) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) break;
                wait(left);
            }
            for (int i = (int) since; i < l.size(); i++) msgs.add(l.get(i).deepCopy());
        }
        out.addProperty("next", l.size());
        out.add("messages", msgs);
        return out;
    }

    synchronized List<JsonObject> published(String channel) {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject o : of(channel)) copy.add(o.deepCopy());
        return copy;
    }

    synchronized void registerPush(String channel, String registrationId) {
        push.computeIfAbsent(channel, c -> new LinkedHashSet<>()).add(registrationId);
    }

    synchronized JsonObject pushRegistrations() {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, Set<String>> e : push.entrySet()) {
            JsonArray a = new JsonArray();
            for (String id : e.getValue()) a.add(id);
            o.add(e.getKey(), a);
        }
        return o;
    }

    synchronized void close() {
        closed = true;
        notifyAll();
    }
}
