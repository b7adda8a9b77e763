/*
 * Shows the chat screen for one deal: the message list, each side's offers in a tile grid, the
 * payment amounts and a deal button whose icon and action follow the deal's state. onViewCreated
 * loads the deal once, sorts its messages by time, builds the adapter and sets dealOwnerId, and
 * refreshDealState is skipped until that field is set. Messages arriving later over the Otto bus
 * go through addMessage and fetchAndAddOffers. fetchAndAddOffers holds messages back until
 * offerImgUrlMap has an entry for each offer they mention, fetching the missing ones first.
 * Sending, proposing and finishing are done by posting events on App.bus, and the answers come
 * back through the @Subscribe methods.
 */
package com.jalrivan.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrivan.App;
import com.jalrivan.Const;
import com.jalrivan.MainActivity;
import com.jalrivan.R;
import com.jalrivan.RoundedTransformation;
import com.jalrivan.adapter.ChatAdapter;
import com.jalrivan.model.Deal;
import com.jalrivan.model.Message;
import com.jalrivan.model.SMOffer;
import com.jalrivan.model.SendMessageBody;
import com.jalrivan.network.ChatDispatcher;
import com.jalrivan.network.MessagesDispatcher;
import com.jalrivan.network.PubNubDispatcher;
import com.jalrivan.network.event.ErrorEvent;
import com.jalrivan.util.Filter;
import com.jalrivan.util.U;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChatFragment extends BackActionBarFragment{
    /**
     * Bundle key under which newInstance stores the deal id that onViewCreated reads back.
     */
    public static final String DEAL_ID_KEY = "dealIdKey";

    public static final String TAG = "ChatFragment";

    @InjectView(R.id.chat_list)
    ListView chatList;
    @InjectView(R.id.chat_input)
    EditText chatInput;
    @InjectView(R.id.chat_send_btn)
    View sendButton;
    @InjectView(R.id.chat_slide_block)
    View slideBlock;
    @InjectView(R.id.chat_offer_selected_container_l)
    GridLayout leftSelectedOffersContainer;
    @InjectView(R.id.chat_offer_selected_container_r)
    GridLayout rightSelectedOffersContainer;
    @InjectView(R.id.chat_open_close_btn)
    ImageView openCloseBnt;
    @InjectView(R.id.chat_my_avatar)
    ImageView myAvatar;
    @InjectView(R.id.chat_his_avatar)
    ImageView hisAvatar;
    @InjectView(R.id.chat_deal_button)
    ImageView dealButton;
    @InjectView(R.id.chat_my_amount_container)
    View myAmountContainer;
    @InjectView(R.id.chat_his_amount_container)
    View hisAmountContainer;
    @InjectView(R.id.chat_my_amount)
    TextView myAmount;
    @InjectView(R.id.chat_his_amount)
    TextView hisAmount;
    @InjectView(R.id.loading)
    View loading;

    long dealId;
    /**
     * True while the slide-down animation runs; select ignores close requests while it is set.
     */
    boolean sliding;
    Animation slideUpAnimation;
    Animation slideDownAnimation;
    ChatAdapter adapter;
    /**
     * Latest deal from the server; null until getDeal answers, and every handler that reads it
     * checks for that first.
     */
    Deal deal;
    /**
     * Set only when getDeal succeeds; refreshDealState does nothing while it is still null.
     */
    String dealOwnerId;
    String dealBuyerId;
    App app;
	String token;
	/**
	 * True when the current user is the deal's owner; it decides which side's data the add buttons
	 * and avatars use.
	 */
	boolean myOffer;
	
    // Order in which the grid cells are filled with offer images.
    final int[] LEFT_SEQUENCE = new int[]{1, 2, 3, 0};
    /**
     * Mirror of LEFT_SEQUENCE for the current user's grid, so the first offer lands in cell 3, the
     * second in cell 2, and so on.
     */
    final int[] RIGHT_SEQUENCE = new int[]{3, 2, 1, 0};
    View navContainer;

    /**
     * Maps offer id to image URL, and is handed to ChatAdapter. A null value marks an offer whose
     * fetch failed but that still counts as known.
     */
    Map<Long, String> offerImgUrlMap = new HashMap<Long, String>();

    /**
     * Opens offer selection for the current user's side, and only while the deal status is
     * "created". For an owner it passes the owner's id, amount and currency, plus whether the
     * buyer's amount is zero and whether the owner's is non-zero; for a buyer the roles are
     * swapped.
     */
    @OnClick(R.id.chat_add_my_offer)
    public void addMy() {
        if(deal != null && "created".equals(deal.status)) {
            MainActivity a = (MainActivity) getActivity();
            a.setFragment(OfferSelectionFragment.newInstance(deal.id, myOffer ? dealOwnerId : dealBuyerId,
                    U.union(deal.owner_offers, deal.buyer_offers),
                    myOffer ? deal.buyer_payment_amount == 0 : deal.owner_payment_amount == 0,
                    myOffer ? deal.owner_payment_amount != 0 : deal.buyer_payment_amount != 0,
                    myOffer ? deal.owner_payment_amount : deal.buyer_payment_amount,
                    myOffer ? deal.owner_payment_currency : deal.buyer_payment_currency),
                    OfferSelectionFragment.class.getName());
        }
    }

    /**
     * Same as addMy, with every role choice inverted so the selection is for the other party.
     */
    @OnClick(R.id.chat_add_his_offer)
    public void addHis() {
        if(deal != null && "created".equals(deal.status)) {
            MainActivity a = (MainActivity) getActivity();
            a.setFragment(OfferSelectionFragment.newInstance(deal.id, !myOffer ? dealOwnerId : dealBuyerId,
                    U.union(deal.owner_offers, deal.buyer_offers),
                    !myOffer ? deal.buyer_payment_amount == 0 : deal.owner_payment_amount == 0,
                    !myOffer ? deal.owner_payment_amount != 0 : deal.buyer_payment_amount != 0,
                    !myOffer ? deal.owner_payment_amount : deal.buyer_payment_amount,
                    !myOffer ? deal.owner_payment_currency : deal.buyer_payment_currency),
                    OfferSelectionFragment.class.getName());
        }
    }

    public static ChatFragment newInstance(long dealId) {
        ChatFragment myFragment = new ChatFragment();

        Bundle args = new Bundle();
        args.putLong(DEAL_ID_KEY, dealId);
        myFragment.setArguments(args);
        return myFragment;
    }

    /**
     * Hides the activity's navigation while the chat is visible, and joins the deal's channel
     * again; onStop shows the navigation and leaves the channel. On the first start this refresh
     * is a no-op because dealOwnerId is still null.
     */
    @Override
    public void onStart() {
        super.onStart();
        navContainer = getActivity().findViewById(R.id.navigation_container);
        navContainer.setVisibility(View.GONE);
        App.bus.post(new PubNubDispatcher.ChannelSubscribeEvent("deal:" + dealId));
        refreshDealState();
    }

    /**
     * Fetches the deal status again and redraws both offer grids, the deal button and both amount
     * labels from it. Only the first runnable passed, if any, is run, and only after all the views
     * have been updated.
     */
    private void refreshDealState(final Runnable... onRefreshed) {
        // Skip until the deal has been loaded and its owner is known.
        if(dealOwnerId != null) {
            app.server.getDealSatus(dealId, token, new Callback<Deal>() {
                @Override
                public void success(Deal deal, Response response) {
                    // The fragment may already be detached when the response arrives.
                    if(getActivity() != null) {
                        // Works out ownership again from the social id rather than reading
                        // myOffer, so it does not depend on the order in which the two fields were
                        // set.
                        boolean selfOffer = App.getSocialId().equals(dealOwnerId);
                        List<Deal.DOffer> myOffers = selfOffer ? deal.owner_offers : deal.buyer_offers;
                        List<Deal.DOffer> hisOffers = !selfOffer ? deal.owner_offers : deal.buyer_offers;
                        // The current user's offers go in the right grid and the other party's in
                        // the left.
                        addToContainer(rightSelectedOffersContainer, RIGHT_SEQUENCE, myOffers);
                        addToContainer(leftSelectedOffersContainer, LEFT_SEQUENCE, hisOffers);

                        setDealButtonState(deal);
                        updateOfferImgUrlMap(U.union(deal.buyer_offers, deal.owner_offers));
                        // The deal is replaced only after the grids are redrawn from the new
                        // lists.
                        ChatFragment.this.deal = deal;

                        View ownerContainer = selfOffer ? myAmountContainer : hisAmountContainer;
                        View buyerContainer = !selfOffer ? myAmountContainer : hisAmountContainer;
                        TextView ownerAmount = selfOffer ? myAmount : hisAmount;
                        TextView buyerAmount = !selfOffer ? myAmount : hisAmount;
                        // A zero amount hides its container; INVISIBLE keeps the space it takes in
                        // the layout. A non-zero amount is shown as the mapped currency text
                        // followed directly by the number.
                        if(deal.owner_payment_amount != 0) {
                            String currency = Const.currencyMap.get(deal.owner_payment_currency);
                            ownerContainer.setVisibility(View.VISIBLE);
                            ownerAmount.setText(currency + deal.owner_payment_amount);
                            ownerAmount.setTypeface(App.circeReg);
                        } else {
                            ownerContainer.setVisibility(View.INVISIBLE);
                        }

                        if(deal.buyer_payment_amount != 0) {
                            String currency = Const.currencyMap.get(deal.buyer_payment_currency);
                            buyerContainer.setVisibility(View.VISIBLE);
                            buyerAmount.setText(currency + deal.buyer_payment_amount);
                            buyerAmount.setTypeface(App.circeReg);
                        } else {
                            buyerContainer.setVisibility(View.INVISIBLE);
                        }

                        if(onRefreshed.length != 0) {
                            onRefreshed[0].run();
                        }
                        Log.i(TAG, "refreshDealState success");
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.i(TAG, "getDealSatus failure");
                }
            });
        }
    }

    /**
     * Clears every cell before filling, so offers removed since the last refresh disappear. Every
     * child of the container must be an ImageView, and there must be at least four.
     */
    private void addToContainer(GridLayout container, final int[] sequence, final List<Deal.DOffer> offers) {
        for (int i = 0; i < container.getChildCount(); i++) {
            ((ImageView)container.getChildAt(i)).setImageDrawable(null);
        }

        for (int i = 0; i < offers.size(); i++) {
            // i % 4 wraps around the four cells: with five offers, the fifth (i = 4) goes to
            // sequence[0], the same cell as the first, and replaces its image.
            int pos = sequence[i % 4];
            final ImageView offerImage = (ImageView) container.getChildAt(pos);
            int imgSize = getResources().getDimensionPixelSize(R.dimen.chat_offer_tile_size);
            Picasso.with(getActivity())
                    .load(offers.get(i).image_url)
                    .resize(imgSize, imgSize)
                    .transform(new RoundedTransformation(15))
                    .into(offerImage);
            // Copy of the loop index so the click listener can capture it; a click posts an event
            // that opens OfferFragment for that offer's id.
            final int finalI = i;
            offerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle args = new Bundle();
                    args.putLong(OfferFragment.OFFER_ID_KEY, offers.get(finalI).id);
                    App.bus.post(new MainActivity.FragmentChangeEvent(OfferFragment.class.getName(), args));
                }
            });
        }
    }

    /**
     * Leaves the deal's PubNub channel that was joined in onViewCreated and onStart.
     */
    @Override
    public void onStop() {
        App.bus.post(new PubNubDispatcher.ChannelUnsubscribeEvent("deal:" + dealId));
        super.onStop();
        navContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here, because the fragment's container adds it.
        View v = inflater.inflate(R.layout.chat_fragment, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fills the @InjectView fields, which every later line in this method depends on.
        ButterKnife.inject(this, view);

        app = (App) getActivity().getApplication();
        token = app.getAuthToken();
        final String myUid = app.getSocialId();
        dealId = getArguments().getLong(DEAL_ID_KEY);

        // The spinner is hidden again on both success and failure.
        loading.setVisibility(View.VISIBLE);
        app.server.getDeal(dealId, token, new Callback<Deal>() {
            @Override
            public void success(Deal deal, Response response) {
                // The activity may have been torn down while the request was running.
                if(getActivity() != null) {
                    loading.setVisibility(View.INVISIBLE);
                    ChatFragment.this.deal = deal;

                    updateOfferImgUrlMap(U.union(deal.buyer_offers, deal.owner_offers));

                    // The adapter gets the other party's avatar: the buyer's when the current user
                    // owns the deal, otherwise the owner's.
                    adapter = new ChatAdapter(getActivity(), offerImgUrlMap, myUid.equals(deal.owner_id) ? deal.buyer_avatar : deal.owner_avatar);
                    myOffer = deal.owner_id.equals(myUid);

                    // Sorting by created_at, oldest first, puts the newest message last, which is
                    // what saveLastMessageTime relies on.
                    Collections.sort(deal.messages, new Comparator<Message>() {
                        @Override
                        public int compare(Message lhs, Message rhs) {
                            return lhs.created_at.compareTo(rhs.created_at);
                        }
                    });

                    ChatFragment.this.saveLastMessageTime(deal.messages.toArray(new Message[0]));

                    chatList.setAdapter(adapter);
                    // Runs before dealOwnerId is set; refreshDealState below runs only because
                    // dealOwnerId and dealBuyerId are assigned first.
                    fetchAndAddOffers(deal.messages.toArray(new Message[0]));
                    dealOwnerId = deal.owner_id;
                    dealBuyerId = deal.buyer_id;

                    // The toolbar shows the other party's name.
                    setActionBarText(myOffer ? deal.buyer_name : deal.owner_name);
                    refreshDealState();
                    // A corner radius of half the image size turns each avatar into a circle.
                    int size = getResources().getDimensionPixelSize(R.dimen.userpic_size_small);
                    Picasso.with(getActivity())
                            .load(myOffer ? deal.owner_avatar : deal.buyer_avatar)
                            .resize(size, size)
                            .transform(new RoundedTransformation(size / 2))
                            .into(myAvatar);
                    Picasso.with(getActivity())
                            .load(!(myOffer) ? deal.owner_avatar : deal.buyer_avatar)
                            .resize(size, size)
                            .transform(new RoundedTransformation(size / 2))
                            .into(hisAvatar);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.i(TAG, "getDeal failure");
                loading.setVisibility(View.INVISIBLE);
            }
        });
        // The channel is joined right away, without waiting for the deal request to return.
        App.bus.post(new PubNubDispatcher.ChannelSubscribeEvent("deal:" + dealId));

        // Empty input is not sent; a toast explains why instead.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String msg = chatInput.getText().toString();
                if (!TextUtils.isEmpty(msg)) {
                    sendMessage(msg, dealId);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.empty_msg), Toast.LENGTH_SHORT).show();
                }
            }
        });

        slideUpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
        slideDownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        // Only the closing animation has a listener. It keeps slideBlock visible until the
        // animation ends and marks the time in between as sliding.
        slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                sliding = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                slideBlock.setVisibility(View.GONE);
                sliding = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Adds or overwrites entries for the given offers and never removes older ones.
     */
    private void updateOfferImgUrlMap(List<Deal.DOffer> offers) {
        for(Deal.DOffer offer: offers) {
            offerImgUrlMap.put(offer.id, offer.image_url);
        }
    }
    /**
     * Posts the time and id of the latest message that was not sent by the current user.
     */
    void saveLastMessageTime(final Message... messages) {
        // The filter matches the current user's own messages, and the last of what remains is
        // taken as the latest. This relies on the input being in time order, or holding a single
        // message.
        List<Message> messagesList = Arrays.asList(messages);
        Collection<Message> otherPartyMessages = U.remove(messagesList, new Filter<Message>() {
            @Override
            public boolean match(Message object) {
                return object.sender_id.equals(app.getSocialId());
            }
        });

        List<Message> otherPartyMessagesList = new ArrayList<>(otherPartyMessages);
        if(!otherPartyMessagesList.isEmpty()) {
            Message lastMessage = otherPartyMessagesList.get(otherPartyMessagesList.size()-1);
            // Converts milliseconds to whole seconds, so 12,345 ms becomes 12.
            long lastMsgTime = lastMessage.created_at.getTime()/1000;
            App.bus.post(new MessagesDispatcher.UpdateLastMessageTimeEvent(dealId, lastMsgTime, lastMessage.id));
        }
    }

    /**
     * Otto calls this for every posted Message while the fragment is registered with the bus.
     */
    @Subscribe
    public void messageSent(Message msg) {
        addMessage(msg);
    }

    @Subscribe
    public void status(final PubNubDispatcher.MessageStatusChangeEvent event) {
        // Moves to the UI thread before touching the adapter. Every message with a matching id is
        // updated, and the list is refreshed once per match.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Before the deal has loaded there is no adapter, and no message to update.
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                    if (adapter.getItem(i).id == event.id) {
                        adapter.getItem(i).status = event.status;
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    @Subscribe
    public void messageError(ErrorEvent event) {
        // A failed finish carries its FinishDealBody instead.
        if (!(event.meta instanceof SendMessageBody)) return;
        SendMessageBody meta = (SendMessageBody) event.meta;
        Message message = new Message();
        message.body = meta.body;
    }

    @Subscribe
    public void messageRecieved(PubNubDispatcher.ChatMessageEvent event) {
        // The message is added, and its time posted, only when the text of its id differs from the
        // current user's social id.
        String msgId = String.valueOf(event.msg.id);
        if(!msgId.equals(app.getSocialId())) {
            addMessage(event.msg);
            saveLastMessageTime(event.msg);
        }
    }

    /**
     * Does nothing until the deal has loaded; the deal's answer brings the messages sent before
     * it. A proposal that also mentions unknown offers triggers two refreshes.
     */
    void addMessage(final Message msg){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(deal == null) return;
                // A proposal changes the deal state.
                if(msg.is_proposal) {
                    refreshDealState();
                }

                // The message refers to offers that are not yet part of the known deal.
                if(!U.union(deal.owner_offers, deal.buyer_offers).containsAll(msg.getOfferIds())) {
                    refreshDealState();
                }

                // Duplicates are filtered out inside fetchAndAddOffers, so a message that arrives
                // twice is added only once.
                fetchAndAddOffers(msg);
            }
        });
    }

    /**
     * Linear scan of the adapter; the adapter must already exist, which holds once the deal has
     * loaded.
     */
    boolean hasMsg(long msgId) {
        for (int i = 0; i < adapter.getCount(); i++) {
            Message msg = adapter.getItem(i);
            if(msg.id == msgId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: messages mention offers 1 and 2, and only 1 is in the map. Offer 2 is fetched, and
     * its callback adds the messages. With two missing offers, the first callback finds one still
     * absent, and the second callback adds the messages. Messages that mention no offers are added
     * at once.
     */
    private void fetchAndAddOffers(final Message... newMessages){
        // Adds the new messages once the images of all their offers are known.
        Set<Long> offerIds = new HashSet<>();
        // We can be called twice for same message.
        Collection<Message> messages = U.remove(Arrays.asList(newMessages), new Filter<Message>() {
            @Override
            public boolean match(Message msg) {
                return hasMsg(msg.id);
            }
        });

        for (Message msg: messages) {
            // Add all offerIds in message to offerIds
            offerIds.addAll(msg.getOfferIds());
        }
        if(offerImgUrlMap.keySet().containsAll(offerIds)) {
            adapter.addAll(messages);
        } else {
            // Keeps only the ids that have no entry in the map, so known offers are not fetched
            // again.
            final Collection<Long> offersToDownload = U.remove(offerIds, new Filter<Long>() {
                @Override
                public boolean match(Long id) {
                    return offerImgUrlMap.keySet().contains(id);
                }
            });
            for(Long offerId : offersToDownload) {
                // Kept as a final copy because the failure callback needs the id, and it has no
                // offer object to read it from.
                final long offedId = offerId;
                app.server.fetchOffer(app.getAuthToken(), offedId, new Callback<SMOffer>() {
                    @Override
                    public void success(SMOffer offer, Response response) {
                        Log.i(TAG, "fetchOffer success, id: " + offer.id);
                        offerImgUrlMap.put(offer.id, offer.image_url);
                        // Messages are added by the callback, success or failure, that completes
                        // the set of missing offers.
                        if(offerImgUrlMap.keySet().containsAll(offersToDownload)) {
                            adapter.addAll(messages);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.i(TAG, "fetchOffer failure");
                        // The messages are shown all the same, without this offer's image.
                        offerImgUrlMap.put(offedId, null);
                        if(offerImgUrlMap.keySet().containsAll(offersToDownload)) {
                            adapter.addAll(messages);
                        }
                    }
                });
            }
        }
    }

    /**
     * Proposing takes priority over completing. If neither flag is set, or the deal has not loaded
     * yet, the click does nothing.
     */
    @OnClick(R.id.chat_deal_button)
    public void click() {
        if (deal != null && deal.can_propose_completion) {
            showDealProposalDialog();
        } else if(deal != null && deal.can_complete_deal) {
            finishDeal(ChatDispatcher.DealState.COMPLETED);
        }

    }

    /**
     * Switches to the waiting icon right away, without waiting for the next state refresh.
     */
    @Subscribe
    public void proposalSent(ChatDispatcher.ProposalSentEvent event) {
        dealButton.setImageResource(R.drawable.deal_semi_completed);
    }

    /**
     * The checks run in order, so a deal that can still be proposed shows the "deal" icon whatever
     * its status. If no branch matches, the icon stays as it was.
     */
    private void setDealButtonState(Deal deal) {
        if (deal.can_propose_completion) {
            // Show "deal" button
            dealButton.setImageResource(R.drawable.deal);
        } else if("completed".equals(deal.status)) {
            // Show "completed" button
            dealButton.setImageResource(R.drawable.deal_completed);
        } else if("failed".equals(deal.status)) {
            // Show "failed" button
            dealButton.setImageResource(R.drawable.deal_failed);
        } else if(deal.can_complete_deal && !deal.can_propose_completion) {
            // Show "user should confirm" button
            dealButton.setImageResource(R.drawable.deal_semi_completed);
        }
    }

    /**
     * Opening happens even mid-animation, while a close request during the slide-down is ignored.
     * The block only becomes GONE when slideDownAnimation ends.
     */
    @OnClick(R.id.bottom_selector)
    public void select() {
        boolean opened = slideBlock.getVisibility() == View.VISIBLE;

        if (opened) {
            if(!sliding) {
                slideBlock.startAnimation(slideDownAnimation);
                openCloseBnt.setImageResource(R.drawable.ic_keyboard_arrow_up);
            }
        } else {
            openCloseBnt.setImageResource(R.drawable.ic_keyboard_arrow_down);
            slideBlock.setVisibility(View.VISIBLE);
            slideBlock.startAnimation(slideUpAnimation);
        }
    }

    /**
     * Otto also calls this for every ErrorEvent that messageError receives; this method only logs
     * it.
     */
    @Subscribe
    public void error(ErrorEvent event) {
        Log.i(TAG, "error");
    }

    /**
     * After a finish request is answered, the button and amounts are redrawn from the server's
     * state.
     */
    @Subscribe
    public void finishResponse(ChatDispatcher.FinishDealResponse event) {
        refreshDealState();
    }

    /**
     * The input is cleared as soon as the event is posted, before any answer to the send.
     */
    private void sendMessage(String msg, long dealId) {
        App.bus.post(new ChatDispatcher.SendTextMessageEvent(msg, dealId));
        chatInput.setText("");
    }

    /**
     * The toolbar's extra button offers to leave the deal, and only when the loaded deal allows
     * leaving.
     */
    @Override
    protected void onToolbarCreated(View abView) {
        super.onToolbarCreated(abView);
        View moreBtn = abView.findViewById(R.id.more_btn);
        moreBtn.setVisibility(View.VISIBLE);
        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( deal != null && deal.can_leave_deal) {
                    finishDeal(ChatDispatcher.DealState.FAILED);
                }
            }
        });
    }

    /**
     * FAILED asks whether to leave, and COMPLETED asks for confirmation; any other state does
     * nothing.
     */
    void finishDeal(ChatDispatcher.DealState action) {
        if(action == ChatDispatcher.DealState.FAILED) {
            showLeaveDealDialog(R.string.leave_deal, R.string.agree_leave, action);
        } else if(action == ChatDispatcher.DealState.COMPLETED) {
            showLeaveDealDialog(R.string.are_you_sure, R.string.finish_deal, action);
        }
    }

    /**
     * FinishDealEvent is posted only on the positive button; cancelling posts nothing.
     */
    void showLeaveDealDialog(int title, int positiveBtn, final ChatDispatcher.DealState action) {
        new MaterialDialog.Builder(getActivity())
                .content(title)
                .contentGravity(GravityEnum.CENTER)
                .positiveText(positiveBtn)
                .negativeText(R.string.cancel)
                .positiveColorRes(R.color.sm_green)
                .negativeColorRes(R.color.sm_green)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        App.bus.post(new ChatDispatcher.FinishDealEvent(dealId, action));
                    }
                })
                .show();
    }

    /**
     * Confirming posts SendProposalEvent, and the resulting ProposalSentEvent switches the button
     * icon in proposalSent.
     */
    void showDealProposalDialog() {
        new MaterialDialog.Builder(getActivity())
                .content(R.string.are_you_sure)
                .contentGravity(GravityEnum.CENTER)
                .positiveText(R.string.propose_deal)
                .negativeText(R.string.cancel)
                .positiveColorRes(R.color.sm_green)
                .negativeColorRes(R.color.sm_green)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
						App.bus.post(new ChatDispatcher.SendProposalEvent(dealId));
                    }
                })
                .show();
    }
}
