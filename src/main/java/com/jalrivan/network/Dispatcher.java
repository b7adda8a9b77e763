package com.jalrivan.network;

import android.location.Location;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.jalrivan.model.Deal;
import com.jalrivan.model.OfferBody;
import com.jalrivan.model.Profile;
import com.jalrivan.model.UpdateLocationBody;
import com.jalrivan.network.event.TargetedEvent;
import com.squareup.otto.Subscribe;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Dispatcher extends BaseDispatcher {

  String TAG = "Dispatcher";

  /**
   * The auth token is written into the caller's own OfferBody, so the posted object is changed in
   * place before it is sent.
   */
  @Subscribe
  public void grab(final OfferBody mRequest) {
    mRequest.auth_token = authToken;
    server.grabOffer(mRequest, new Callback<Deal>() {
      @Override
      public void success(final Deal mResponse, final Response response) {
        bus.post(new Dispatcher.GrabOfferResponse(mResponse));
      }

      @Override
      public void failure(final RetrofitError retrofitError) {
        Log.i(TAG, "grab failure");
      }
    });
  }

  /**
   * One callback serves both like and dislike. request.like picks both the endpoint and the
   * success event type. The target is passed through so subscribers can tell which requester the
   * result belongs to.
   */
  @Subscribe
  public void like(final LikeOfferRequest request) {

    String action = request.like ? "like" : "dislike";
    request.body.auth_token = authToken;

    final Callback<Object> cb = new Callback<Object>() {

      @Override
      public void success(final Object mResponse, final Response response) {
        if (request.like) {
          bus.post(new LikeOfferSuccess(request.target));
        } else {
          bus.post(new DisikeOfferSuccess(request.target));
        }
      }

      @Override
      public void failure(final RetrofitError retrofitError) {
        // Logs e.g. "likefailure " or "dislikefailure ".
        Log.i(TAG, action + "failure ");
      }
    };

    if (request.like) {
      server.likeOffer(request.body, cb);
    } else {
      server.dislikeOffer(request.body, cb);
    }

  }

  @Subscribe
  public void fetchProfile(final FetchProfileEvent event) {
    // Only success posts a ProfileResponse. On failure nothing reaches the bus.
    server.getProfile(authToken, event.uid, new Callback<Profile>() {
      @Override
      public void success(final Profile profile, final Response response) {
        bus.post(new ProfileResponse(event.target, profile));
      }

      @Override
      public void failure(final RetrofitError retrofitError) {
        Log.i(TAG, "fetchProfile failure");
      }
    });
  }

  @Subscribe
  public void updateLocation(final LocationUpdateRequest event){
    // Longitude is passed before latitude here. This request carries the uuid and no auth token.
    UpdateLocationBody body = new UpdateLocationBody(event.location.getLongitude(),event.location.getLatitude(),
        event.uuid);
    server.updateLocation(body, new Callback<Object>() {
      @Override
      public void success(Object o, Response response) {
        Log.i(TAG, "updateLocation success, lat : " + event.location.getLatitude() + " ,lng: " + event.location.getLongitude());
      }

      @Override
      public void failure(RetrofitError retrofitError) {
        // Failures go to Crashlytics.log, so they are recorded with crash reports rather than only
        // in logcat.
        Crashlytics.log(android.util.Log.INFO,TAG,"updateLocation failure");
      }
    });
  }

  public static class GrabOfferResponse {

    public Deal deal;

    public GrabOfferResponse(Deal deal) {
      this.deal = deal;
    }
  }

  public static class GrabOfferRequest {

    public OfferBody body;

    public GrabOfferRequest(OfferBody body) {
      this.body = body;
    }
  }

  public static class LocationUpdateRequest{
    public Location location;
    public String uuid ;
    public LocationUpdateRequest(Location location, String uuid) {
      this.location = location;
      this.uuid = uuid;
    }
  }

  /**
   * target identifies the requester and is copied into LikeOfferSuccess or DisikeOfferSuccess.
   */
  public static class LikeOfferRequest extends TargetedEvent {

    public OfferBody body;
    public boolean like;

    public LikeOfferRequest(Object target,OfferBody body, boolean like) {
      super(target);
      this.body = body;
      this.like = like;
    }
  }

  public static class LikeOfferSuccess extends TargetedEvent{
    public LikeOfferSuccess(Object target) {
      super(target);
    }
  }

  public static class DisikeOfferSuccess extends TargetedEvent{
    public DisikeOfferSuccess(Object target) {
      super(target);
    }
  }


  /**
   * uid is package-private. fetchProfile reads it and passes it to getProfile.
   */
  public static class FetchProfileEvent extends TargetedEvent {

    String uid;

    public FetchProfileEvent(Object target,String uid) {
      super(target);
      this.uid = uid;
    }
  }

  public static class ProfileResponse extends TargetedEvent{

    public Profile profile;

    public ProfileResponse(Object target,Profile profile) {
      super(target);
      this.profile = profile;
    }
  }

}
