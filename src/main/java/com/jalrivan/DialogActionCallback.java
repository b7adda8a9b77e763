/*
 * Handles a tap in a MaterialDialog list by using the tapped index to pick a DialogAction from the
 * array given at construction, so that array must list actions in the dialog's item order.
 * Bookmark and delete send the offer id with the auth token to app.server. On success the optional
 * listener hears of the action and the dialog closes; on failure a toast is shown and the dialog
 * closes. Share and report only show a toast and leave the dialog open.
 */
package com.jalrivan;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrivan.model.DeleteOfferBody;
import com.jalrivan.model.OfferBody;
import com.jalrivan.network.SMServer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DialogActionCallback implements MaterialDialog.ListCallback {
    Context context;
    DialogAction[] actions;
    long offerId;
    OnActionPerformedListener listener;
    App app;

    String TAG = "DialogActionCallback";

    public interface OnActionPerformedListener {
        void onActionPerformed(DialogAction action);
    }

    public DialogActionCallback(Context context, DialogAction[] actions, long offerId, OnActionPerformedListener listener) {
        this.actions = actions;
        this.context = context;
        // The application context must be an App instance, or this cast throws ClassCastException;
        // its server field carries both requests.
        this.app = (App) context.getApplicationContext();
        this.offerId = offerId;
        this.listener = listener;
    }

    @Override
    public void onSelection(final MaterialDialog materialDialog, View view, final int i, CharSequence charSequence) {
        // An index past the end of actions throws ArrayIndexOutOfBoundsException.
        final DialogAction action = actions[i];
        if (action == DialogAction.BOOKMARK_OFFER) {
            app.server.addToFavorite(new OfferBody(offerId, App.getAuthToken()), new Callback<Object>() {
                @Override
                public void success(Object o, Response response) {
                    if (listener != null) listener.onActionPerformed(action);
                    materialDialog.dismiss();
                    Log.i(TAG, "addToFavorite success");
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    Toast.makeText(context, "Bookmark error", Toast.LENGTH_SHORT).show();
                    materialDialog.dismiss();
                }
            });
        } else if (action == DialogAction.SHARE_OFFER) {
            Toast.makeText(context, "Coming soon...", Toast.LENGTH_SHORT).show();
        } else if (action == DialogAction.REPORT_OFFER) {
            Toast.makeText(context, "Coming soon...", Toast.LENGTH_SHORT).show();
        } else if (action == DialogAction.DELETE_OFFER) {
            // The delete body takes an array, here holding only this one offer id.
            app.server.deleteOffer(new DeleteOfferBody(App.getAuthToken(), new Long[] {offerId}), new Callback<Object>() {
                @Override
                public void success(Object o, Response response) {
                    if (listener != null) listener.onActionPerformed(action);
                    materialDialog.dismiss();
                    Log.i(TAG, "deleteOffer success");
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    Toast.makeText(context, "Delete error", Toast.LENGTH_SHORT).show();
                    materialDialog.dismiss();
                }
            });
        }
    }
}
