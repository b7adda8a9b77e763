/*
 * Declares the marketplace REST API as a Retrofit interface, grouped by feed, offers, comments,
 * auth, messages, deals, users, subscriptions, search, notifications and devices. Methods that
 * take a Callback return void and deliver their result or error to it later. The two methods that
 * return an Observable hand back an RxJava stream instead. GET routes put the auth token in the
 * path. Body routes carry it inside the body object, as the dispatchers do by setting auth_token
 * or by passing authToken to the body constructor. Pairs such as like and unlike use POST to add
 * and DELETE_AB to remove.
 */
package com.jalrivan.network;

import com.jalrivan.model.AuthResponse;
import com.jalrivan.model.Comment;
import com.jalrivan.model.CommentBody;
import com.jalrivan.model.Deal;
import com.jalrivan.model.DealListEntry;
import com.jalrivan.model.DeleteOfferBody;
import com.jalrivan.model.FinishDealBody;
import com.jalrivan.model.HashtagFeedResponse;
import com.jalrivan.model.HashtagSubscribeBody;
import com.jalrivan.model.Message;
import com.jalrivan.model.NewOfferBody;
import com.jalrivan.model.NotificationModel;
import com.jalrivan.model.OfferBody;
import com.jalrivan.model.Profile;
import com.jalrivan.model.SMOffer;
import com.jalrivan.model.SearchChunk;
import com.jalrivan.model.SendMessageBody;
import com.jalrivan.model.SubscriptionsResponse;
import com.jalrivan.model.TrackInstallBody;
import com.jalrivan.model.TrackSigninBody;
import com.jalrivan.model.UpdateLocationBody;
import com.jalrivan.model.UpdateMessageStatusBody;
import com.jalrivan.model.UserFeedChunk;
import com.jalrivan.model.UserSubscribeBody;
import com.jalrivan.util.DELETE_AB;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

import rx.Observable;

public interface SMServer {

    /**
     * Base URL for the routes below; as an interface field it is implicitly public static final.
     */
    String SERVER_URL = "https://api.marketplace.example";

    /////// FEED ///////

    @GET("/v1/feed/{token}/{uid}")
    void fetchFeed(@Path("token") String authToken, @Path("uid") String facebookId, @Query("shown_before_offer") long lastViewedId, @Query("limit") long limit, Callback<UserFeedChunk> callback);

    /**
     * Same route as fetchFeed, but with boxed and String parameters; Retrofit 1 leaves out any
     * query parameter whose value is null, so callers can skip filters by passing null.
     */
    @GET("/v1/feed/{token}/{uid}")
    void fetchFilteredFeed(
            @Path("token") String authToken,
            @Path("uid") String uid,
            @Query("shown_before_offer") Long lastViewedId,
            @Query("kind") String kind,
            @Query("scope") String scope,
            @Query("limit") Long limit,
            @Query("distance") String distance,
            Callback<UserFeedChunk> callback);

    /**
     * Leaves out shown_before_offer, so it asks for the newest page rather than one older than a
     * viewed offer.
     */
    @GET("/v1/feed/{token}/{uid}")
    void fetchFreshFeed(@Path("token") String authToken, @Path("uid") String facebookId, @Query("limit") long limit, Callback<UserFeedChunk> callback);

    @GET("/v1/feed/{token}/{uid}/?scope=from_followed_users")
    void fetchFollowedFeed(@Path("token") String authToken, @Path("uid") String facebookId, @Query("shown_before_offer") long lastViewedId, @Query("limit") long limit, Callback<UserFeedChunk> callback);

    /**
     * limit is boxed, so null drops it from the query.
     */
    @GET("/v1/feed/{token}/{uid}/?scope=from_followed_users")
    void fetchFreshFollowedFeed(@Path("token") String authToken, @Path("uid") String facebookId, @Query("limit") Long limit, Callback<UserFeedChunk> callback);

    /**
     * Takes only the token; the server works out the user from it.
     */
    @GET("/v1/feed/by/favorites/{token}")
    void fetchFavorites(@Path("token") String authToken, Callback<UserFeedChunk> callback);

    /**
     * The URL puts uid before token while the parameters put token first; binding is by name, so
     * the order does not matter.
     */
    @GET("/v1/feed/by/user/{uid}/{token}")
    void fetchFeedByUser(@Path("token") String authToken, @Path("uid") String socialId, Callback<UserFeedChunk> callback);

    /**
     * The page size is fixed at 5 in the path, and the parameter order here is uid, then token,
     * unlike the other feed calls.
     */
    @GET("/v1/feed/{token}/{uid}/?limit=5")
    void fetchFeedByHashtag(@Path("uid") String facebookId, @Path("token") String authToken, @Query("hashtag") String hash, @Query("shown_before_offer") long lastViewedId, Callback<HashtagFeedResponse> callback);

    /////// FEED ///////

    /////// OFFERS ///////

    @GET("/v1/offers/{offerId}/{token}")
    void fetchOffer(@Path("token") String authToken, @Path("offerId") long offerId, Callback<SMOffer> callback);

    /**
     * Returns the created offer, so the caller gets its server-assigned fields.
     */
    @POST("/v1/offers/")
    void createOffer(@Body NewOfferBody body, Callback<SMOffer> callback);

    /**
     * Callback<?> means the response body is not used by the caller's type.
     */
    @DELETE_AB("/v1/offers/")
    void deleteOffer(@Body DeleteOfferBody body, Callback<?> callback);

    /**
     * Paired with unlikeOffer on the same path; only the annotation differs.
     */
    @POST("/v1/offers/like")
    void likeOffer(@Body OfferBody body, Callback<?> callback);

    /**
     * Removal side of likeOffer.
     */
    @DELETE_AB("/v1/offers/like")
    void unlikeOffer(@Body OfferBody body, Callback<?> callback);

    /**
     * Paired with undislikeOffer on the same path.
     */
    @POST("/v1/offers/dislike")
    void dislikeOffer(@Body OfferBody body, Callback<?> callback);

    /**
     * Removal side of dislikeOffer.
     */
    @DELETE_AB("/v1/offers/dislike")
    void undislikeOffer(@Body OfferBody body, Callback<?> callback);

    /**
     * Marks the offer in the body as a favourite; results show up in fetchFavorites.
     */
    @POST("/v1/offers/favorite")
    void addToFavorite(@Body OfferBody body, Callback<?> callback);

    /////// OFFERS ///////

    /////// COMMENTS ///////

    @GET("/v1/comments/{offerId}/{token}")
    void fetchComments(@Path("offerId") long offerId, @Path("token") String authToken, Callback<List<Comment>> callback);

    /**
     * Returns the stored comment for immediate display.
     */
    @POST("/v1/comments/send")
    void sendComment(@Body CommentBody body, Callback<Comment> callback);

    /////// COMMENTS ///////

    /////// AUTH ///////

    @GET("/v1/auth/fb/{token}/{facebookId}")
    void authFB(@Path("token") String token, @Path("facebookId") String facebookToken, Callback<AuthResponse> callback);

    /**
     * Same flow as authFB with a VK token; both yield an AuthResponse.
     */
    @GET("/v1/auth/vk/{token}/{vk_id}")
    void authVK(@Path("token") String token, @Path("vk_id") String vkToken, Callback<AuthResponse> callback);

    /////// AUTH ///////

    /////// MESSAGE ///////

    @GET("/v1/messages/{token}/")
    public Observable<List<Message>> freshMessages(@Path("token") String authToken, @Query("created_at_after") Long lastTs);

    /**
     * Returns the saved message.
     */
    @POST("/v1/messages/send")
    void sendMessage(@Body SendMessageBody body, Callback<Message> callback);

    /**
     * PubNubDispatcher calls this with status "delivered" when an alert is shown.
     */
    @POST("/v1/messages/status")
    void updateMessageStatus(@Body UpdateMessageStatusBody body, Callback<?> callback);

    /////// MESSAGE ///////

    /////// DEAL ///////

    @POST("/v1/deals/grab")
    void grabOffer(@Body OfferBody body, Callback<Deal> callback);

    /**
     * Retrofit 1 sends the request only when the Observable is subscribed.
     */
    @GET("/v1/deals/{token}")
    public Observable<List<DealListEntry>> grabbedDeals(@Path("token") String token);

    /**
     * The final modifiers on interface parameters have no effect on callers.
     */
    @GET("/v1/deals/{dealId}/{token}")
    void getDeal(@Path("dealId") final long dealId, @Path("token") String token, final Callback<Deal> callback);

    /**
     * Same Deal type as getDeal, fetched from the status sub-route.
     */
    @GET("/v1/deals/{dealId}/status/{token}")
    void getDealSatus(@Path("dealId") final long dealId, @Path("token") String token, final Callback<Deal> callback);

    /**
     * Closes the deal named in the body.
     */
    @POST("/v1/deals/finish")
    void finishDeal(@Body FinishDealBody body, Callback<?> callback);

    /////// DEAL ///////

    /////// USERS ///////

    @GET("/v1/users/{uid}/{token}")
    void getProfile(@Path("token") String token, @Path("uid") String social_id, Callback<Profile> callback);

    /////// USERS ///////

    /////// SUBSCRITIONS ///////

    @GET("/v1/subscriptions/{uid}/{token}")
    void fetchSubscriptions(@Path("uid") String uid, @Path("token") String token, Callback<SubscriptionsResponse> callback);

    /**
     * Unlike offer likes, subscribe and unsubscribe use different paths;
     * SubscriptionsDispatcher.followHashtag picks between them.
     */
    @POST("/v1/hashtag/subscribe/")
    void subcribeHashtag(@Body HashtagSubscribeBody event, Callback<?> callback);

    /**
     * Takes the same body type as subcribeHashtag.
     */
    @DELETE_AB("/v1/hashtag/unsubscribe/")
    void unsubcribeHashtag(@Body HashtagSubscribeBody event, Callback<?> callback);

    /**
     * Chosen by SubscriptionsDispatcher.followUser when the body's subscribe flag is true.
     */
    @POST("/v1/users/subscribe")
    void subscribeUser(@Body UserSubscribeBody event, Callback<?> callback);

    /**
     * Chosen by SubscriptionsDispatcher.followUser when the body's subscribe flag is false.
     */
    @DELETE_AB("/v1/users/unsubscribe")
    void unsubscribeUser(@Body UserSubscribeBody event, Callback<?> callback);

    /**
     * Users that uid follows.
     */
    @GET("/v1/users/{uid}/followings/{token}")
    void fetchFollowings(@Path("uid") String uid, @Path("token") String token, Callback<List<Profile>> callback);

    /**
     * Users that follow uid.
     */
    @GET("/v1/users/{uid}/followers/{token}")
    void fetchFollowers(@Path("uid") String uid, @Path("token") String token, Callback<List<Profile>> callback);

    /////// SUBSCRITIONS ///////

    /////// SEARCH ///////

    @GET("/v1/search/{token}")
    void search(@Path("token") String token, @Query("q") String query, Callback<SearchChunk> callback);

    /////// SEARCH ///////

    /////// NOTIFICACTIONS ///////

    @GET("/v1/notifications/{token}")
    void notifications(@Path("token") final String authToken, @Query("limit") final int limit, @Query("offset") final int offset, Callback<List<NotificationModel>> callback);

    /////// NOTIFICACTIONS ///////

    /////// DEVICES ///////
    @POST("/v1/devices/track/install")
    void trackInstall(@Body TrackInstallBody body, Callback<?> callback);

    /**
     * Reports a sign-in of this device.
     */
    @POST("/v1/devices/track/sign_in")
    void trackSignin(@Body TrackSigninBody body, Callback<?> callback);

    /**
     * Sends the device's current location.
     */
    @POST("/v1/devices/track/location")
    void updateLocation(@Body UpdateLocationBody body, Callback<?> callback);

    //////// DEVICES ////////
}
