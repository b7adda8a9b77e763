package com.jalrivan.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalrivan.App;
import com.jalrivan.model.DealListEntry;
import com.jalrivan.model.FreshMessagesAwareDealEntry;
import com.jalrivan.model.Message;
import com.jalrivan.model.UpdateMessageStatusBody;
import com.jalrivan.util.Filter;
import com.jalrivan.util.U;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;

/**
 * Class for keeping track of last viewed message on each deal and counting fresh messages.
 */
public class MessagesDispatcher extends BaseDispatcher {

  String TAG = "MessagesDispatcher";
  /**
   * Gson needs the full generic type to restore Long keys and values. Without it a map would come
   * back with String keys and Double values.
   */
  private Type mapType = new TypeToken<HashMap<Long, Long>>() {
  }.getType();
  /**
   * Preference key for the JSON map of deal id to the time, in seconds, of the last message seen
   * in that deal.
   */
  String MAP_KEY = "lastMessageTimeMapKEY";
  String APP_INIT_TIME_KEY = "appInitTimeKEY";
  private SharedPreferences sp;
  private Map<Long, Long> lastMessageTimeMap;
  private long initTime;

  public static class MessagesRequest {

  }

  public static class MessagesResponse {

    public List<FreshMessagesAwareDealEntry> messages;

    public MessagesResponse(List<FreshMessagesAwareDealEntry> messages) {
      this.messages = messages;
    }
  }

  public static class UpdateLastMessageTimeEvent {

    public long dealId;
    public long time;
    public long message_id;

    public UpdateLastMessageTimeEvent(long dealId, long time,long message_id) {
      this.dealId = dealId;
      this.time = time;
      this.message_id = message_id;
    }
  }

  public static class FreshMessagesCountRequest {

  }

  public static class FreshMessagesCountUpdateEvent {

    public long count;

    public FreshMessagesCountUpdateEvent(long count) {
      this.count = count;
    }
  }

  public Gson gson = new Gson();

  @Override
  public void init(SMServer server, Bus bus, String authToken, Context context) {
    super.init(server, bus, authToken, context);
    // The preferences file is named after TAG.
    sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    if (sp.contains(MAP_KEY)) {
      lastMessageTimeMap = restore(sp, MAP_KEY, mapType);
    } else {
      lastMessageTimeMap = new HashMap<Long, Long>();
    }

    // initTime is the first-launch time in seconds. It is written once and kept across restarts,
    // and it is the cutoff for deals with no stored time.
    if (sp.contains(APP_INIT_TIME_KEY)) {
      initTime = sp.getLong(APP_INIT_TIME_KEY, 0);
    } else {
      initTime = (System.currentTimeMillis() / 1000);
      sp.edit().putLong(APP_INIT_TIME_KEY, initTime).commit();
    }

  }

  @Subscribe
  public void fetchMessages(MessagesRequest request) {
    // One server query covers all deals by starting from the earliest of the seen times and
    // initTime (the cutoff of deals never opened); per-deal cutoffs are applied locally afterwards.
    // E.g. stored times {1: 100, 2: 250} and initTime 50 query from 50.
    long lastMsgTime = initTime;
    if(!lastMessageTimeMap.isEmpty()) {
      lastMsgTime = Math.min(initTime, Collections.min(lastMessageTimeMap.values()));
    }
    Observable<List<DealListEntry>> grabbedListStream = server.grabbedDeals(authToken);
    Observable<List<Message>> freshMessagesStream = server.freshMessages(authToken, lastMsgTime);

    Observable<List<FreshMessagesAwareDealEntry>> resultStream = Observable.zip(grabbedListStream,
        freshMessagesStream, new Func2<List<DealListEntry>, List<Message>, List<FreshMessagesAwareDealEntry>>() {
          @Override
          public List<FreshMessagesAwareDealEntry> call(List<DealListEntry> dealListEntries,
                                                        final List<Message> freshMessages) {
            List<FreshMessagesAwareDealEntry> result = new ArrayList<FreshMessagesAwareDealEntry>();
            for (final DealListEntry dealListEntry : dealListEntries) {
              final long lastMsgTime;
              if (lastMessageTimeMap.containsKey(dealListEntry.id)) {
                lastMsgTime = lastMessageTimeMap.get(dealListEntry.id);
              } else {
                lastMsgTime = initTime;
              }

              // The Filter matches the messages to exclude. A message stays fresh for this deal
              // only if it is newer than the deal's cutoff, belongs to this deal and was not sent
              // by the current user.
              Collection<Message> dealFreshMessages = U.remove(freshMessages, new Filter<Message>() {
                @Override
                public boolean match(Message msg) {
                  // created_at is in milliseconds; dividing by 1000 compares it in seconds like
                  // the stored times. A message exactly at the cutoff counts as seen.
                  return msg.created_at.getTime() / 1000 <= lastMsgTime ||
                      msg.deal_id != dealListEntry.id || msg.sender_id.equals(App.getSocialId());
                }
              });

              result.add(new FreshMessagesAwareDealEntry(dealListEntry, !dealFreshMessages.isEmpty(), dealFreshMessages.size()));
            }
            return result;
          }
        });

    resultStream.subscribe(new Action1<List<FreshMessagesAwareDealEntry>>() {
      @Override
      public void call(List<FreshMessagesAwareDealEntry> freshMessagesAwareDealEntries) {
        bus.post(new MessagesResponse(freshMessagesAwareDealEntries));
      }
    }, new Action1<Throwable>() {
      @Override
      public void call(Throwable throwable) {
        Log.i(TAG, "fetchMessages error");
      }
    });
  }

  @Subscribe
  public void saveLastMsgTime(UpdateLastMessageTimeEvent event) {
    // The stored time replaces any earlier value for the deal, and the whole map is rewritten to
    // preferences on every event.
    lastMessageTimeMap.put(event.dealId, event.time);
    save(sp, lastMessageTimeMap, MAP_KEY);

    //send request to server to update message status for message_id
    UpdateMessageStatusBody body =
        new UpdateMessageStatusBody(event.message_id, App.getAuthToken(), "seen");
    server.updateMessageStatus(body, new Callback<Object>() {
      @Override
      public void success(Object o, Response response) {
        Log.i(TAG, "updateMessageStatus success");
      }

      @Override
      public void failure(RetrofitError retrofitError) {
        Log.i(TAG, "updateMessageStatus error");
      }
    });
  }

  @Subscribe
  public void freshMessagesNumber(FreshMessagesCountRequest event) {
    // Queries from the earliest of the seen times and initTime, as fetchMessages does.
    long lastMsgTime = initTime;
    if(!lastMessageTimeMap.isEmpty()) {
      lastMsgTime = Math.min(initTime, Collections.min(lastMessageTimeMap.values()));
    }

    Observable<List<Message>> freshMessagesStream = server.freshMessages(authToken, lastMsgTime);
    freshMessagesStream
        .map(new Func1<List<Message>, Long>() {
          @Override
          public Long call(List<Message> messages) {
            // An empty server result short-circuits to a count of 0.
            if (messages.isEmpty()) {
              return 0l;
            }
            // Before any deal has a stored time, every returned message not sent by the current
            // user counts. The query already started from initTime.
            if (lastMessageTimeMap.isEmpty()) {
              Collection<Message> dealMessages = U.remove(messages,new Filter<Message>() {
                @Override
                public boolean match(Message msg) {
                    return msg.sender_id.equals(App.getSocialId());
                }
              });
              return (long) dealMessages.size();
            }
            // Each message is counted against its deal's stored time, or initTime for a deal
            // with no stored time.
            Collection<Message> freshMessages = U.remove(messages, new Filter<Message>() {
              @Override
              public boolean match(Message msg) {
                Long lastDealMsgTime = lastMessageTimeMap.get(msg.deal_id);
                return msg.created_at.getTime() / 1000 <= (lastDealMsgTime != null ? lastDealMsgTime : initTime) ||
                    msg.sender_id.equals(App.getSocialId());
              }
            });

            return (long) freshMessages.size();
          }
        }).subscribe(new Action1<Long>() {
      @Override
      public void call(Long result) {
        bus.post(new FreshMessagesCountUpdateEvent(result));
      }
    }, new Action1<Throwable>() {
      @Override
      public void call(Throwable throwable) {
        Log.i(TAG, "freshMessagesNumber error");
      }
    });
  }


  /**
   * Returns null when the key is absent. init only calls this after checking contains.
   */
  private <T> T restore(SharedPreferences sharedPreferences, String key, Type type) {

    T object = null;

    if (sharedPreferences.contains(key)) {
      String jsonMap = sharedPreferences.getString(key, "");
      object = gson.fromJson(jsonMap, type);

    }

    return object;

  }

  private <T> void save(SharedPreferences sharedPreferences , T object , String key) {

    // Always serializes with mapType whatever T is, so this suits only the deal-time map.
    String json = gson.toJson(object, mapType);
    sharedPreferences.edit().putString(key, json).commit();
  }
}
