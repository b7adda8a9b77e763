/*
 * Bridges PubNub realtime channels and the Otto event bus, using the bus, server client and auth
 * token inherited from BaseDispatcher. Channel subscribe and unsubscribe requests arrive as bus
 * events; they update a set of open chat channels and attach one shared listener to each channel.
 * Incoming JSON messages on the user's own channel can raise an alert and send a "delivered"
 * status to the server. JSON on any other channel is parsed into a status-change or chat-message
 * event and posted to the bus. subscribeToSelfChannel must run before enableGCM or before
 * self-channel messages can be recognised, because both read selfChannel.
 */
package com.jalrivan.network;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;
import com.pubnub.api.PubnubException;
import com.jalrivan.MainActivity;
import com.jalrivan.model.Message;
import com.jalrivan.model.PubNubMessage;
import com.jalrivan.model.UpdateMessageStatusBody;
import com.squareup.otto.Subscribe;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class PubNubDispatcher extends BaseDispatcher {

    String TAG = "PubNubHelper";
    String PUBNUB_SUBSCRIBE_KEY = "YOUR_PUBNUB_SUBSCRIBE_KEY";
    String PUBNUB_PUBLISH_KEY = "YOUR_PUBNUB_PUBLISH_KEY";

    Pubnub pubnub;

    /**
     * Holds only channels added through ChannelSubscribeEvent; the self channel is never added, so
     * containsId sees open chat channels only. Being a set, a repeated subscribe event leaves one
     * entry.
     */
    private Set<String> subscribedChannels = new HashSet<String>();
    /**
     * Null until subscribeToSelfChannel runs; while null, channel.equals(selfChannel) is false, so
     * every message takes the other-channel branch.
     */
    private String selfChannel;
    private Gson gson;

    public PubNubDispatcher(Gson gson) {
        super();
        pubnub = new Pubnub(PUBNUB_PUBLISH_KEY, PUBNUB_SUBSCRIBE_KEY);
        this.gson = gson;
    }

    /**
     * Stores the user id as the self-channel name without adding it to subscribedChannels.
     */
    public void subscribeToSelfChannel(String userId) {
        selfChannel = userId;
        subscribe(userId);
    }

    /**
     * One listener instance is shared by every subscription, so it tells channels apart only by
     * the channel argument.
     */
    Callback callback = new Callback() {
        @Override
        public void successCallback(String channel, Object message) {
            System.out.println("SUBSCRIBE : " + channel + " : " + message.getClass() + " : " + message.toString());

            // Messages that are not a JSONObject are only printed and then dropped.
            if (message instanceof JSONObject) {
                String json = message.toString();
                // push notification payloads are handled elsewhere
                if (((JSONObject) message).has("aps") || ((JSONObject) message).has("pn_gcm")) return;

                if (channel.equals(selfChannel)) {
                    PubNubMessage psm = gson.fromJson(json, PubNubMessage.class);

                    // Only "new_message" events act; other event types on the self channel are
                    // ignored.
                    if (psm.event_type.equals("new_message")) {
                        // Skipped when the chat of that deal is open. In that case there is no
                        // alert and no delivered report.
                        if (!containsId(psm.action_id)) {
                            // For action_id "42", containsId("42") looks for "deal:42"; if that
                            // channel is open, no alert and no status update happen.
                            bus.post(new MainActivity.ShowAlertNotification(psm.text, psm.image_url, psm.action_id));

                            // action_id must parse as a long for the status body; the alert is
                            // posted before this parse.
                            server.updateMessageStatus(new UpdateMessageStatusBody(Long.valueOf(psm.action_id), authToken, "delivered"), new retrofit.Callback<Object>() {
                                @Override
                                public void success(Object o, Response response) {
                                    Log.i(TAG, "updateMessageStatus success");
                                }

                                @Override
                                public void failure(RetrofitError retrofitError) {
                                    // Failure is only logged; the message is not retried and no
                                    // bus event is posted.
                                    Log.i(TAG, "updateMessageStatus failure");
                                }
                            });
                        }
                    }
                } else {
                    // A status change carries only status and id; a chat message has a sender.
                    if (!((JSONObject) message).has("sender_id")) {
                        // Gson fills status and id from the JSON; the event goes to the bus
                        // unchanged.
                        MessageStatusChangeEvent msce = gson.fromJson(json, MessageStatusChangeEvent.class);
                        bus.post(msce);
                    } else {
                        // Any object with a sender_id is treated as a full chat message.
                        Message msg = gson.fromJson(json, Message.class);
                        bus.post(new ChatMessageEvent(msg));
                    }
                }
            }
        }

        @Override
        public void errorCallback(String channel, PubnubError error) {
            System.out.println("SUBSCRIBE : ERROR on channel " + channel + " : " + error.toString());
        }

        @Override
        public void connectCallback(String channel, Object message) {
            System.out.println("SUBSCRIBE : CONNECT on channel:" + channel + " : " + message.getClass() + " : " + message.toString());
        }

        @Override
        public void reconnectCallback(String channel, Object message) {
            System.out.println("SUBSCRIBE : RECONNECT on channel:" + channel + " : " + message.getClass() + " : " + message.toString());
        }

        @Override
        public void disconnectCallback(String channel, Object message) {
            System.out.println("SUBSCRIBE : DISCONNECT on channel:" + channel + " : " + message.getClass() + " : " + message.toString());
        }
    };

    /**
     * True when the channel of deal id ("deal:<id>", as ChatFragment names it) is subscribed. An
     * empty set gives false.
     */
    boolean containsId(String id) {
        // Equivalent to subscribedChannels.contains("deal:" + id), done as a linear scan.
        for (String chanel : subscribedChannels) {
            if (chanel.equals("deal:" + id)) return true;
        }
        return false;
    }

    /**
     * A PubnubException is only printed, so the caller is not told about the failure.
     */
    private void subscribe(String channel) {
        try {
            // Every channel, self or chat, gets the shared callback above.
            pubnub.subscribe(channel, callback);
        } catch (PubnubException e) {
            e.printStackTrace();
        }
    }

    @Subscribe
    public void subscribe(ChannelSubscribeEvent event) {
        // The channel enters the set before subscribing, so it stays in the set even if the
        // subscribe call throws and only prints.
        subscribedChannels.add(event.channel);
        subscribe(event.channel);
    }

    @Subscribe
    public void unsubscribe(ChannelUnsubscribeEvent event) {
        // Removing it first makes containsId false at once, so self-channel alerts for that deal
        // resume.
        subscribedChannels.remove(event.channel);
        pubnub.unsubscribe(event.channel);
    }

    @Subscribe
    public void enableGCM(EnableGCMEvent event) {
        // Registers push for selfChannel; if subscribeToSelfChannel has not run yet, null is
        // passed as the channel.
        pubnub.enablePushNotificationsOnChannel(selfChannel, event.gcmToken, new Callback() {
            @Override
            public void successCallback(String channel, Object message) {
                Log.i(TAG, "enableGCM success: " + selfChannel);
            }

            @Override
            public void errorCallback(String channel, PubnubError error) {
                // Errors go to Crashlytics; success is only written to the local log.
                Crashlytics.log(Log.ERROR, TAG, "enableGCM error: " + selfChannel);
            }
        });
    }

    /**
     * Posted to the bus and handled by subscribe(ChannelSubscribeEvent); for deal chats the name
     * has the form "deal:<id>".
     */
    public static class ChannelSubscribeEvent {
        public String channel;

        public ChannelSubscribeEvent(String channel) {
            this.channel = channel;
        }
    }

    /**
     * Handled by unsubscribe(ChannelUnsubscribeEvent).
     */
    public static class ChannelUnsubscribeEvent {
        public String channel;

        public ChannelUnsubscribeEvent(String channel) {
            this.channel = channel;
        }
    }

    public static class ChatMessageEvent {
        public Message msg;

        /**
         * Package-private, so only code in this package builds these; they come from other-channel
         * messages that have a sender_id.
         */
        ChatMessageEvent(Message msg) {
            this.msg = msg;
        }
    }

    /**
     * Carries the push token that enableGCM registers on the self channel.
     */
    public static class EnableGCMEvent {
        public String gcmToken;

        public EnableGCMEvent(String gcmToken) {
            this.gcmToken = gcmToken;
        }
    }

    /**
     * No constructor; Gson fills the fields from a status-change message.
     */
    public static class MessageStatusChangeEvent {
        public String status;
        public long id;
    }
}
