/*
 * Turns bus request events into SMServer calls and posts typed response events back on the bus,
 * adding the inherited auth token to each request. The follow handlers take the request body
 * classes themselves as bus events; they set the token on them and choose the subscribe or
 * unsubscribe route from the body's flag. On success a matching response event is posted. On
 * failure the outcome is only logged, so listeners hear nothing.
 */
package com.jalrivan.network;

import android.util.Log;

import com.jalrivan.model.HashtagSubscribeBody;
import com.jalrivan.model.Profile;
import com.jalrivan.model.SubscriptionsResponse;
import com.jalrivan.model.UserSubscribeBody;
import com.squareup.otto.Subscribe;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SubscriptionsDispatcher extends BaseDispatcher {

    String TAG = "SubscriptionDispatcher";

    @Subscribe
    public void fetchSubscriptions(final FetchSubscriptionsEvent event) {
        // On success the raw SubscriptionsResponse itself is posted, so listeners subscribe to
        // that model type.
        server.fetchSubscriptions(event.uid, authToken, new Callback<SubscriptionsResponse>() {
            @Override
            public void success(SubscriptionsResponse userSubscriptions, Response response) {
                bus.post(userSubscriptions);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // No event is posted on failure, so any screen waiting for the result gets
                // nothing.
                Log.i(TAG, "fetchSubscriptions failure");
            }
        });
    }

    @Subscribe
    public void fetchFollowers(final FetchFollowersEvent event) {
        server.fetchFollowers(event.uid, authToken, new Callback<List<Profile>>() {
            @Override
            public void success(List<Profile> followers, Response response) {
                // The list is wrapped so bus listeners can tell it apart from other List<Profile>
                // results.
                bus.post(new FollowersResponseEvent(followers));
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.i(TAG, "fetchFollowers failure");
            }
        });
    }

    @Subscribe
    public void followHashtag(final HashtagSubscribeBody event) {
        // Mutates the posted object itself, so the poster's body carries the token from here on.
        event.auth_token = authToken;
        // For hashtag "bike" with subscribe true, this yields "hashtag bike subscription", logged
        // as "hashtag bike subscription success".
        final String suffix = "hashtag " + event.hashtag + (event.subscribe ? " subscription" : " unsubscription");

        Callback<?> cb = new Callback<Object>() {
            @Override
            public void success(Object resp, Response response) {
                // The response type follows the same flag that chose the route, so listeners learn
                // which action succeeded.
                if (event.subscribe) {
                    bus.post(new SubscribeHashtagResponse(event.hashtag));
                } else {
                    bus.post(new UnsubscribeHashtagResponse(event.hashtag));
                }
                Log.i(TAG, suffix + " success");
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.i(TAG, suffix + "failure");
            }
        };
        // The same callback serves both routes.
        if (event.subscribe) {
            server.subcribeHashtag(event, cb);
        } else {
            server.unsubcribeHashtag(event, cb);
        }
    }

    @Subscribe
    public void followUser(final UserSubscribeBody event) {
        // Same token handling as followHashtag.
        event.auth_token = authToken;
        // Unlike the hashtag text, this one does not include the target id.
        final String suffix = "user " + (event.subscribe ? "subscription" : "unsubscription");

        Callback<?> cb = new Callback<Object>() {
            @Override
            public void success(Object resp, Response response) {
                if (event.subscribe) {
                    // The response carries the social_id that was followed, so listeners can
                    // update that user.
                    bus.post(new FollowUserResponse(event.social_id));
                } else {
                    bus.post(new UnfollowUserResponse(event.social_id));
                }

                Log.i(TAG, suffix + " success");
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.i(TAG, suffix + "failure");
            }
        };
        // The flag picks POST subscribe or DELETE_AB unsubscribe.
        if (event.subscribe) {
            server.subscribeUser(event, cb);
        } else {
            server.unsubscribeUser(event, cb);
        }
    }

    @Subscribe
    public void fetchFollowings(final FetchFollowingsRequest event) {
        server.fetchFollowings(event.uid, authToken, new Callback<List<Profile>>() {
            @Override
            public void success(List<Profile> followings, Response response) {
                // Wrapped in its own type, separate from the followers list event.
                bus.post(new FetchFollowingsResponse(followings));
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.i(TAG, "fetchFollowings failure");
            }
        });
    }

    /**
     * Handled by fetchSubscriptions; uid is the user whose subscriptions are loaded.
     */
    public static class FetchSubscriptionsEvent {
        public String uid;

        public FetchSubscriptionsEvent(String uid) {
            this.uid = uid;
        }
    }

    /**
     * Posted after a successful hashtag subscribe.
     */
    public static class SubscribeHashtagResponse {
        public String hashtag;

        public SubscribeHashtagResponse(String hashtag) {
            this.hashtag = hashtag;
        }
    }

    public static class UnsubscribeHashtagResponse {
        public String hashtag;

        public UnsubscribeHashtagResponse(String hashtag) {
            this.hashtag = hashtag;
        }
    }

    /**
     * id holds the social_id from the request.
     */
    public static class FollowUserResponse {
        public String id;

        public FollowUserResponse(String id) {
            this.id = id;
        }
    }

    public static class UnfollowUserResponse {
        public String id;

        public UnfollowUserResponse(String id) {
            this.id = id;
        }
    }

    public static class FetchFollowersEvent {
        public String uid;

        public FetchFollowersEvent(String uid) {
            this.uid = uid;
        }
    }

    public static class FollowersResponseEvent {
        public List<Profile> followers;

        public FollowersResponseEvent(List<Profile> followers) {
            this.followers = followers;
        }
    }

    /**
     * Handled by fetchFollowings, which answers with FetchFollowingsResponse.
     */
    public static class FetchFollowingsRequest {
        public String uid;

        public FetchFollowingsRequest(String uid) {
            this.uid = uid;
        }
    }

    public static class FetchFollowingsResponse {
        public List<Profile> followings;

        public FetchFollowingsResponse(List<Profile> followings) {
            this.followings = followings;
        }
    }
}
