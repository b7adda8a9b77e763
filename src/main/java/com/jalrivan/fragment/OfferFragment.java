/*
 * Shows one offer with its comments, lets the user add a comment and offers an action dialog for
 * the offer. On each onResume the offer id is read from the arguments, and fetchData starts two
 * separate server calls. The offer result goes to initView, which fills the OfferViewHolder,
 * builds the dialog's action list and may show a one-time grab hint; the comment list replaces the
 * rows in commentsContainer through addComments. send posts the input text and appends the
 * returned comment with addComments as well.
 */
package com.jalrivan.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.jalrivan.App;
import com.jalrivan.Const;
import com.jalrivan.DialogAction;
import com.jalrivan.DialogActionCallback;
import com.jalrivan.MainActivity;
import com.jalrivan.OfferViewHolder;
import com.jalrivan.R;
import com.jalrivan.RoundedTransformation;
import com.jalrivan.model.Comment;
import com.jalrivan.model.CommentBody;
import com.jalrivan.model.SMOffer;
import com.jalrivan.util.H;
import com.jalrivan.util.U;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OfferFragment extends BackActionBarFragment {

    /**
     * Argument key under which newInstance stores the offer id and onResume reads it back.
     */
    public static final String OFFER_ID_KEY = "offerIdKey";
    /**
     * Alpha for the whole fragment view while the grab showcase is on screen; hiding the showcase
     * puts it back to 1.
     */
    public static final float ALPHA_DIM_VALUE = 0.8f;

    /**
     * Built in onCreateView from the inflated offer layout; initView fills it and uses its moreBtn
     * and grabButton.
     */
    OfferViewHolder viewHolder;
    @InjectView(R.id.send_comment_container) View sendCommentContainer;
    @InjectView(R.id.comments_container) LinearLayout commentsContainer;
    @InjectView(R.id.comment_input) EditText commentInput;
    ScrollView scrollView;

    /**
     * Id of the loaded offer, set in initView and sent by send with each new comment.
     */
    long offerId;
    App app;
    String TAG = "OfferFragment";

    ShowcaseView sv;

    /**
     * The id goes into the arguments bundle, which the platform keeps when it recreates the
     * fragment, so onResume can read it again.
     */
    public static OfferFragment newInstance(long offerId) {
        OfferFragment myFragment = new OfferFragment();
        Bundle args = new Bundle();
        args.putLong(OFFER_ID_KEY, offerId);
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View offerView = inflater.inflate(R.layout.scrollable_offer_layout, container, false);
        // The holder has to exist before any offer arrives, since initView only fills it.
        viewHolder = new OfferViewHolder(offerView);
        return offerView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        app = ((App) getActivity().getApplication());
        // Binding happens here, before onResume starts loading, because the comment callbacks and
        // send use the injected fields.
        ButterKnife.inject(this, view);
        scrollView = (ScrollView) view.findViewById(R.id.scroll_container);
    }

    @Override
    public void onStart() {
        super.onStart();
        setActionBarText(getString(R.string.offer_page));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading in onResume reloads the offer and comments each time the screen comes back to
        // the foreground; the comments shown are replaced.
        long offerId = getArguments().getLong(OFFER_ID_KEY);
        fetchData(offerId);
    }

    private void fetchData(long offerId) {
        app.server.fetchOffer(App.getAuthToken(), offerId, new Callback<SMOffer>() {
            @Override
            public void success(final SMOffer offer, Response response) {
                // The answer can arrive after the fragment has left its activity; initView needs
                // getActivity for the holder and the action names, so it is skipped then.
                if (getActivity() != null)
                    initView(offer);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.i(TAG, "fetchOffer failure");
            }
        });

        app.server.fetchComments(offerId, App.getAuthToken(), new Callback<List<Comment>>() {
            @Override
            public void success(List<Comment> comments, Response response) {
                // Skipped once the fragment has detached. Otherwise the rows of an earlier load are
                // replaced.
                if (getActivity() == null) return;
                commentsContainer.removeAllViews();
                if (comments != null && !comments.isEmpty()) {
                    // The non-empty check matters because addComments reads the last element of
                    // its argument.
                    addComments(comments.toArray(new Comment[0]));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.i(TAG, "fetchComments failure");
            }
        });
    }

    private void initView(final SMOffer offer) {
        viewHolder.inflate(offer, getActivity(), new OfferViewHolder.OnDataChangedListener() {
            @Override
            public void onDataChanged() {
                // On a data change the same offer object is drawn again with this same listener,
                // so later changes keep refreshing the view.
                viewHolder.inflate(offer, getActivity(), this);
            }
        });

        // This is the only place the send container is made visible; a non-commentable offer
        // leaves it as the layout defines it.
        if (offer.commentable) {
            sendCommentContainer.setVisibility(View.VISIBLE);
        }
        offerId = offer.id;

        boolean myOffer = offer.user_social_id.equals(App.getSocialId());

        final List<DialogAction> actions = new ArrayList<>();
        // Actions are collected in display order: bookmark when allowed, then share, then delete
        // for the user's own offer or report for anyone else's. For example, someone else's
        // bookmarkable offer gives bookmark, share, report.
        if (H.isBookmarkable(offer, App.getSocialId())) {
            actions.add(DialogAction.BOOKMARK_OFFER);
        }
        actions.add(DialogAction.SHARE_OFFER);
        if (myOffer) {
            actions.add(DialogAction.DELETE_OFFER);
        } else {
            actions.add(DialogAction.REPORT_OFFER);
        }

        // Names are built in the same order as actions, so dialog item i and actions[i] describe
        // the same action.
        final List<String> actionNames = new ArrayList<>();
        for (DialogAction action: actions) {
            actionNames.add(action.getName(getActivity()));
        }

        viewHolder.moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                        .items(actionNames.toArray(new String[0]))
                        .itemsCallback(new DialogActionCallback(getActivity(), actions.toArray(new DialogAction[0]), offer.id, new DialogActionCallback.OnActionPerformedListener() {
                            @Override
                            public void onActionPerformed(DialogAction action) {
                                // The answer may come after the user has left this screen.
                                if (getActivity() == null) return;
                                if (action == DialogAction.DELETE_OFFER) {
                                    Toast.makeText(getActivity(), getString(R.string.offer_deleted), Toast.LENGTH_SHORT).show();
                                } else if (action == DialogAction.BOOKMARK_OFFER) {
                                    Toast.makeText(getActivity(), getString(R.string.offer_bookmarked), Toast.LENGTH_SHORT).show();
                                }
                                // Each performed action closes the offer screen; only delete and
                                // bookmark show a toast first.
                                getActivity().onBackPressed();
                            }
                        }))
                        .build();
                dialog.show();
            }
        });

        // The counter is app-wide, so the hint appears from the third offer opened onward, never
        // on the user's own offer. singleShot keeps it from returning once it has been shown.
        App.offerViewCounter++;
        if (App.offerViewCounter >= 3 && !myOffer) {
            showcase(viewHolder.grabButton);
        }
    }

    /**
     * Appends comment rows to commentsContainer and needs at least one comment. Each row shows the
     * sender's round picture, name, text and age, and opens the sender's profile on tap. The final
     * row of the batch has its separator hidden.
     */
    void addComments(Comment... comments) {
        Comment lastComment = comments[comments.length - 1];
        boolean hasMessages = commentsContainer.getChildCount() != 0;
        // One reference time serves the whole batch, so every age is measured against the same
        // moment.
        Calendar now = Calendar.getInstance();

        // When rows already exist, the old last row had its separator hidden by an earlier call,
        // and it is shown again because new rows now follow it. For example, with two rows and one
        // sent comment, row two gets its separator back and row three hides its own.
        if (hasMessages) {
            View preLastComment = commentsContainer.getChildAt(commentsContainer.getChildCount() - 1);
            View separator = preLastComment.findViewById(R.id.separator);
            separator.setVisibility(View.VISIBLE);
        }

        for (final Comment comment: comments) {
            View commentView = LayoutInflater.from(getActivity()).inflate(R.layout.comment_row, null, false);

            int userPicSize = getResources().getDimensionPixelSize(R.dimen.userpic_size_small);
            ImageView userpic = (ImageView) commentView.findViewById(R.id.userpic);
            Picasso.with(getActivity())
                    .load(comment.sender_avatar_url)
                    .resize(userPicSize, userPicSize)
                    .transform(new RoundedTransformation(userPicSize))
                    .into(userpic);

            TextView username = (TextView) commentView.findViewById(R.id.username);
            username.setTypeface(App.circeReg);
            username.setText(comment.sender_name);

            TextView commentText = (TextView) commentView.findViewById(R.id.comment_text);
            commentText.setText(comment.body);
            commentText.setTypeface(App.circeReg);

            TextView timeText = (TextView) commentView.findViewById(R.id.time_ago);

            Calendar msgCalendar = Calendar.getInstance();
            msgCalendar.setTime(comment.created_at);
            // Changing the time zone after setTime keeps the same instant and only sets the zone
            // in which the calendar's fields are read.
            msgCalendar.setTimeZone(TimeZone.getDefault());

            timeText.setText(U.getTimeDifferenceText(now, msgCalendar));

            commentsContainer.addView(commentView);
            // The row was inflated without a parent, so it gets LinearLayout params only from
            // addView; the height override has to come after that call.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) commentView.getLayoutParams();
            params.height = getResources().getDimensionPixelSize(R.dimen.comment_row_height);
            commentView.setLayoutParams(params);

            commentView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putString(ProfileFragment.UID_KEY, Long.toString(comment.sender_id));
                    App.bus.post(new MainActivity.FragmentChangeEvent(ProfileFragment.class.getName(), args));
                }
            });

            // A reference comparison with the array's last element picks out the final row of this
            // batch.
            if (comment == lastComment) {
                View separator = commentView.findViewById(R.id.separator);
                separator.setVisibility(View.GONE);
            }
        }

        // Returns the scroll view to the top after the rows are added.
        scrollView.scrollTo(0, 0);
    }

    @OnClick(R.id.comment_send) public void send() {
        String commentText = commentInput.getText().toString();
        // Empty input sends nothing; text made only of spaces is not empty and is still sent.
        if (!TextUtils.isEmpty(commentText)) {
            app.server.sendComment(
                    new CommentBody(App.getAuthToken(), commentText, offerId),
                    new Callback<Comment>() {
                        @Override
                        public void success(Comment comment, Response response) {
                            Log.i(TAG, "sendComment success");
                            // The returned comment goes through addComments, which links it to the
                            // separators of the existing rows.
                            if (getActivity() != null) addComments(comment);
                            commentInput.setText("");
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Log.i(TAG, "sendComment failure");
                        }
                    }
            );
        }
    }

    /**
     * Builds the grab hint around the given view, dimming the fragment view while it shows and
     * restoring full opacity when it hides. fragmentView is read once, at call time, so the
     * listener can still reach it later.
     */
    void showcase(View view) {
        final View fragmentView = getView();
        ViewTarget target = new ViewTarget(view);
        sv = new ShowcaseView.Builder(getActivity(), true)
                .setTarget(target)
                .setContentTitle(R.string.showcase_grab)
                .setContentText(R.string.showcase_grab_message)
                .setStyle(R.style.CustomShowcaseTheme)
                .singleShot(Const.SHOWCASE_OFFER_FRAGMENT_ID)
                .setShowcaseEventListener(new OnShowcaseEventListener() {
                    @Override
                    public void onShowcaseViewHide(ShowcaseView showcaseView) {
                        fragmentView.setAlpha(1f);
                    }

                    @Override
                    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

                    }

                    @Override
                    public void onShowcaseViewShow(ShowcaseView showcaseView) {
                        fragmentView.setAlpha(ALPHA_DIM_VALUE);
                    }
                })
                .build();
        sv.setButtonText(getString(R.string.OK));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides a showcase that is still on screen when the fragment pauses.
        if (sv != null) sv.hide();
    }
}
