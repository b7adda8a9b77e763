package com.jalrivan.network;

import android.util.Log;

import com.jalrivan.model.FeedScope;
import com.jalrivan.model.HashtagFeedResponse;
import com.jalrivan.model.UserFeedChunk;
import com.jalrivan.network.event.FeedDescriptor;
import com.squareup.otto.Subscribe;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FeedDispatcher extends BaseDispatcher {

  /**
   * List-style scopes fetch 5 items per request. Every other scope, null included, fetches
   * GRID_LIMIT (20).
   */
  private static final long LIST_LIMIT = 5;
  public static final long GRID_LIMIT = 20;
  String TAG = "FeedDispatcher";

  @Subscribe
  public void fetchHashtag(final FetchFeedByHashtagEvent event) {

    // replace removes every '#', not just a leading one: "#shoes" becomes "shoes" and "a#b"
    // becomes "ab".
    server.fetchFeedByHashtag(event.uid, authToken, event.hashtag.replace("#", ""), event.shownBefore,
        new Callback<HashtagFeedResponse>() {
          @Override
          public void success(final HashtagFeedResponse feedResponse, final Response response) {
            bus.post(feedResponse);
          }

          @Override
          public void failure(final RetrofitError retrofitError) {
            Log.i(TAG, "fetchHashtag failure");
          }
        });

  }

  @Subscribe
  public void fetchUserFeed(final FetchUserFeedRequest event) {
    server.fetchFeedByUser(authToken, event.uid, new Callback<UserFeedChunk>() {
      @Override
      public void success(final UserFeedChunk feedResponse,final Response response) {
        bus.post(new FetchUserFeedResponse(feedResponse,event.uid));
        Log.i(TAG,"fetchFeedByUser success");
      }

      @Override
      public void failure(final RetrofitError error) {
        Log.i(TAG,"fetchFeedByUser failure");
      }
    });
  }

  @Subscribe
  public void generalFeed(final FeedDescriptor event) {
    final Callback<UserFeedChunk> cb = new Callback<UserFeedChunk>() {
      @Override
      public void success(final UserFeedChunk feedResponse, final Response response) {
        // freshFeed is true only when no shown_before_offer cursor was sent, i.e. a first page
        // rather than a continuation.
        bus.post(new FeedResponse(feedResponse,event.target,event.shown_before_offer==null,event.shown_before_offer));
        // offers may be null, which is logged as size 0.
        Log.i(TAG, "fetchFilteredFeed success: " + response.getUrl() + "/n" + "size: "+ ((feedResponse.offers!=null) ? feedResponse.offers.size() : 0));
      }

      @Override
      public void failure(final RetrofitError error) {
        Log.i(TAG,"fetchFollowedFeed failure");
      }
    };

    makeFeedRequest(event, cb);
  }

  private void makeFeedRequest(final FeedDescriptor event,final Callback<UserFeedChunk> cb) {

    // A null feedScope is sent as null. Otherwise the lowercase enum name is sent, e.g.
    // FROM_FOLLOWED_USERS becomes "from_followed_users".
    server.fetchFilteredFeed(authToken,event.uid,event.shown_before_offer,
              event.kind,
              (event.feedScope!=null ?  event.feedScope.name().toLowerCase()
                  : null),
              getLimitForScope(event.feedScope),event.distance,cb);
  }

  /**
   * FROM_FOLLOWED_USERS and WITH_SUBSCRIBED_HASHTAGS get LIST_LIMIT (5). Any other value,
   * including null, gets GRID_LIMIT (20).
   */
  long getLimitForScope(FeedScope scope){
    return (scope==FeedScope.FROM_FOLLOWED_USERS || scope == FeedScope.WITH_SUBSCRIBED_HASHTAGS ) ? LIST_LIMIT : GRID_LIMIT;
  }

  public static class FetchFeedByHashtagEvent {

    public String hashtag;
    public String uid;
    public long shownBefore;

    public FetchFeedByHashtagEvent(String hashtag, String uid, long shownBefore) {
      this.hashtag = hashtag;
      this.uid = uid;
      this.shownBefore = shownBefore;
    }
  }

  public static class FeedRequest {

    public FeedScope scope;
    public Object target;
    public String uid;
    public long shownBefore;

    public FeedRequest(FeedScope scope, Object target, String uid, long shownBefore) {
      this.scope = scope;
      this.target = target;
      this.uid = uid;
      this.shownBefore = shownBefore;
    }
  }

  /**
   * target is echoed from the FeedDescriptor so the requester can match this response to its own
   * request.
   */
  public static class FeedResponse {

    public UserFeedChunk feedChunk;
    public Object target;
    public boolean freshFeed;
    /** The request's shown_before_offer cursor; null for a fresh feed. */
    public Long shownBefore;
    public FeedResponse(final UserFeedChunk feedResponse, Object t,boolean fresh, Long shownBefore) {
      feedChunk = feedResponse;
      target = t;
      freshFeed = fresh;
      this.shownBefore = shownBefore;
    }
  }
  public static class FetchUserFeedRequest{
    public String uid;

      public FetchUserFeedRequest(String uid) {
          this.uid = uid;
      }
  }

  public static class FetchUserFeedResponse{
    public UserFeedChunk userFeedChunk;
    public String uid;
    public FetchUserFeedResponse( UserFeedChunk userFeedChunk,String uid){
      this.userFeedChunk = userFeedChunk;
      this.uid = uid;
    }
  }
}
