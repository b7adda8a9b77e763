/*
 * Shows a user's offers in a grid so the viewer can pick some for a deal, optionally with a money
 * amount, and sends the choice as a message. newInstance packs the deal, user, preselected offers
 * and money settings into the arguments; onViewCreated reads them after view binding, sets up the
 * money controls and the grid, and starts two server calls that fill the header and the grid. The
 * set selectedOffers holds the chosen offer ids and is shared by the grid's click handler, the
 * feed callback and submit, while currentSelectedNumber keeps the shown count. submit turns the
 * set and any price into a SendMessageBody.
 */
package com.jalrivan.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.jalrivan.App;
import com.jalrivan.MainActivity;
import com.jalrivan.R;
import com.jalrivan.RoundedTransformation;
import com.jalrivan.adapter.OfferGridAdapter;
import com.jalrivan.model.Deal;
import com.jalrivan.model.Message;
import com.jalrivan.model.Profile;
import com.jalrivan.model.SMOffer;
import com.jalrivan.model.SendMessageBody;
import com.jalrivan.model.UserFeedChunk;
import com.jalrivan.util.Filter;
import com.jalrivan.util.U;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OfferSelectionFragment extends SMToolbarFragment {
    public static final String USER_ID_KEY = "userIdKey";
    public static final String DEAL_ID_KEY = "dealIdKey";
    public static final String ASK_MONEY_KEY = "askMoneyKey";
    public static final String MONEY_ASKED_KEY = "mon_key";
    public static final String AMOUNT_KEY = "am_key";
    public static final String CURRENCY_KEY = "cur_key";
    public static final String SELECTED_OFFERS_KEY = "selectedOffersKey";

    final String TAG = "OrderSelectionFragment";
    @InjectView(R.id.h_deals_count)
    TextView dealsCount;
    @InjectView(R.id.h_offers_count)
    TextView offersCount;
    @InjectView(R.id.h_user_picture)
    ImageView userImage;
    @InjectView(R.id.offer_grid)
    GridView offerGrid;
    @InjectView(R.id.number_selected)
    TextView numberSelectedView;
    @InjectView(R.id.s_currency_spinner)
    Spinner currencySpinner;
    @InjectView(R.id.s_price)
    EditText priceInput;
    @InjectView(R.id.propose_money_btn)
    View proposeMoneyBtn;
    @InjectView(R.id.s_price_container)
    View priceContainer;
    @InjectView(R.id.s_propose_text)
    TextView proposeText;
    @InjectView(R.id.no_offers_text)
    TextView noOffersText;
    View navContainer;
    TextView usernameView;
    String uid;
    /**
     * Set only by the currency spinner's selection listener; submit sends it with the price.
     */
    private String selectedCurrency;
    boolean canProposeMoney;
    App app;
    /**
     * Ids of chosen offers; starts with the preselected ones from the arguments, and as a HashSet
     * it keeps each id once.
     */
    private Set<Long> selectedOffers = new HashSet<>();
    /**
     * Set while a sendMessage call is in flight so repeated submit taps send one message; cleared
     * on success, on failure or when the price is rejected.
     */
    volatile boolean sending = false;
    /**
     * Count shown in numberSelectedView; the grid click handler raises and lowers it and the feed
     * callback resets it.
     */
    int currentSelectedNumber = 0;

    /**
     * The offer list is stored as a Serializable, so its items must be serializable; onViewCreated
     * reads back only their ids.
     */
    public static OfferSelectionFragment newInstance(long dealId, String uid, ArrayList<Deal.DOffer> offersSelected,
                                                     boolean canAskMoney, boolean moneyAsked, long moneyAmount, String currency) {
        OfferSelectionFragment myFragment = new OfferSelectionFragment();
        Bundle args = new Bundle();
        args.putString(USER_ID_KEY, uid);
        args.putLong(DEAL_ID_KEY, dealId);
        args.putBoolean(ASK_MONEY_KEY, canAskMoney);
        args.putBoolean(MONEY_ASKED_KEY, moneyAsked);
        args.putLong(AMOUNT_KEY, moneyAmount);
        args.putString(CURRENCY_KEY, currency);
        args.putSerializable(SELECTED_OFFERS_KEY, offersSelected);
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.select_offers_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        navContainer = getActivity().findViewById(R.id.navigation_container);
        navContainer.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        navContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Binding comes first because every view field used below, from numberSelectedView on, is
        // set by the injector.
        ButterKnife.inject(this, view);

        numberSelectedView.setTypeface(App.brandonReg);

        app = (App) getActivity().getApplication();
        uid = getArguments().getString(USER_ID_KEY);
        // self is true when the profile shown belongs to the signed-in user, which picks the
        // propose text rather than the ask text for the button.
        boolean self = App.getSocialId().equals(uid);
        canProposeMoney = getArguments().getBoolean(ASK_MONEY_KEY);
        boolean alreadyAsked = getArguments().getBoolean(MONEY_ASKED_KEY);
        long amount = getArguments().getLong(AMOUNT_KEY);
        String currency = getArguments().getString(CURRENCY_KEY);
        List<Deal.DOffer> offersPreSelected = (List<Deal.DOffer>) getArguments().getSerializable(SELECTED_OFFERS_KEY);
        for (Deal.DOffer offer : offersPreSelected) {
            selectedOffers.add(offer.id);
        }

        if (canProposeMoney) {
            // Create an ArrayAdapter using the string array and a default spinner layout
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                    R.array.currency_array, android.R.layout.simple_spinner_item);
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Apply the adapter to the spinner
            currencySpinner.setAdapter(adapter);
            currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    CharSequence item = (CharSequence) parent.getAdapter().getItem(pos);
                    selectedCurrency = item.toString();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            String buttonText;
            if (self) {
                buttonText = getString(R.string.propose_money);
            } else {
                buttonText = getString(R.string.ask_money);
            }
            proposeText.setText(buttonText);

            // A money request already exists: the price field shows at once with the stored
            // currency and amount, and the button is GONE, which submit later reads as the price
            // field being revealed.
            if (alreadyAsked) {
                priceContainer.setVisibility(View.VISIBLE);
                proposeMoneyBtn.setVisibility(View.GONE);

                String[] currArray = getResources().getStringArray(R.array.currency_array);
                // Selects the first entry equal to the stored currency; with no match the spinner
                // keeps its default item.
                for (int i=0;i<currArray.length;i++) {
                    String curr = currArray[i];
                    if (currency.equals(curr)) {
                        currencySpinner.setSelection(i);
                        break;
                    }
                }

                // For example, an amount of 250 fills the field with "250".
                priceInput.setText(Long.valueOf(amount).toString());
            }
        } else {
            // INVISIBLE rather than GONE keeps the space of both controls in the layout; the
            // button is then not GONE, so submit attaches no payment.
            proposeMoneyBtn.setVisibility(View.INVISIBLE);
            priceContainer.setVisibility(View.INVISIBLE);
        }

        // Shared with the feed callback below, which fills it once offers arrive.
        final OfferGridAdapter adapter = new OfferGridAdapter(getActivity(), true);
        offerGrid.setAdapter(adapter);
        offerGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SMOffer offer = (SMOffer) parent.getAdapter().getItem(position);

                // Caps new picks: while the count is 3 or less a tap adds one, so the count can
                // reach 4, after which taps on unselected offers are ignored; deselecting still
                // works.
                if (currentSelectedNumber > 3 && !offer.selected) {
                    return;
                }

                if (!offer.selected) {
                    selectedOffers.add(offer.id);
                    setSelectedNumber(String.valueOf(++currentSelectedNumber));
                } else {
                    selectedOffers.remove(offer.id);
                    setSelectedNumber(String.valueOf(--currentSelectedNumber));
                }

                // The flag is flipped after the count changes so the branches above read the state
                // from before the tap; the changed offer is then handed to U.updateAdapterItem.
                offer.selected = !offer.selected;
                U.updateAdapterItem(offerGrid, offer);
            }
        });

        // Both requests start together and may answer in either order; each success callback
        // returns early if the fragment has lost its activity.
        app.server.getProfile(App.getAuthToken(), uid, new Callback<Profile>() {
            @Override
            public void success(Profile profile, Response response) {
                // The answer may come after the user has left this screen.
                if (getActivity() == null) return;
                int picSize = getResources().getDimensionPixelSize(R.dimen.profile_user_pic_size);
                Picasso.with(getActivity())
                        .load(profile.large_avatar_url)
                        .resize(picSize, picSize)
                        .transform(new RoundedTransformation(picSize))
                        .into(userImage);
                // usernameView comes from onToolbarCreated, so the toolbar must exist before this
                // answer arrives.
                usernameView.setText(profile.user_name);

                // Concatenating with "" passes a String; an int given to setText would be taken as
                // a string resource id.
                dealsCount.setText("" + profile.deals_count);
                offersCount.setText("" + profile.offers_count);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.i(TAG, "getProfile failure");
            }
        });

        app.server.fetchFeedByUser(App.getAuthToken(), uid, new Callback<UserFeedChunk>() {
            @Override
            public void success(final UserFeedChunk userFeedChunk, Response response) {
                if (getActivity() == null) return;
                if (userFeedChunk.offers != null && !userFeedChunk.offers.isEmpty()) {
                    // Marks offers that were preselected so the grid shows them as chosen once
                    // added.
                    for (SMOffer offer : userFeedChunk.offers) {
                        if (selectedOffers.contains(offer.id)) {
                            offer.selected = true;
                        }
                    }

                    // The filter matches ids not among the fetched offers; the count shown is set
                    // from the size of the collection U.remove returns.
                    Collection<Long> mySelectedOffers = U.remove(selectedOffers, new Filter<Long>() {
                        @Override
                        public boolean match(Long id) {
                            for (SMOffer offer : userFeedChunk.offers) {
                                if (offer.id == id.longValue()) {
                                    return false;
                                }
                            }
                            return true;
                        }
                    });

                    adapter.addAll(userFeedChunk.offers);

                    currentSelectedNumber = mySelectedOffers.size();
                    setSelectedNumber(String.valueOf(currentSelectedNumber));
                } else {
                    // No offers: the empty-state text shows and the count placeholder is filled
                    // with an empty string.
                    noOffersText.setVisibility(View.VISIBLE);
                    setSelectedNumber("");
                }

                Log.i(TAG, "fetchFeedByUser success");
            }

            @Override
            public void failure(RetrofitError error) {
                Log.i(TAG, "fetchFeedByUser failure");
            }
        });
    }

    @OnClick(R.id.propose_money_btn)
    public void propose() {
        // Only reveals the price field when money may be proposed; once the button is GONE, submit
        // includes a payment.
        if (canProposeMoney) {
            proposeMoneyBtn.setVisibility(View.GONE);
            priceContainer.setVisibility(View.VISIBLE);
        }
    }

    @OnClick(R.id.submit)
    public void submit() {
        if (sending) return;
        sending = true;

        SendMessageBody body = new SendMessageBody();

        // A payment is attached only when the price field was revealed and is non-empty. A price
        // that is not a valid long, e.g. anything above 9223372036854775807, sends nothing.
        if (proposeMoneyBtn.getVisibility() == View.GONE) {
            String input = priceInput.getText().toString();
            if (!input.isEmpty()) {
                long price;
                try {
                    price = Long.parseLong(input);
                } catch (NumberFormatException e) {
                    sending = false;
                    return;
                }
                body = new SendMessageBody(new SendMessageBody.Payment(price, selectedCurrency, uid));
            }
        }

        body.body = "";
        body.auth_token = App.getAuthToken();
        body.deal_id = getArguments().getLong(DEAL_ID_KEY);
        // Copies the id set into a list for the body; the order follows the HashSet's iteration,
        // not the order of taps.
        body.offer_ids = new ArrayList<>(selectedOffers);

        app.server.sendMessage(body, new Callback<Message>() {
            @Override
            public void success(Message message, Response response) {
                Log.i(TAG, "sendMessage success");
                MainActivity parent = (MainActivity) getActivity();
                // Only success leaves the screen, unless the user has left it already. On failure
                // the user stays here and can tap submit again.
                if (parent != null) parent.getSupportFragmentManager().popBackStack();
                sending = false;
            }

            @Override
            public void failure(RetrofitError error) {
                Log.i(TAG, "sendMessage failure");
                sending = false;
            }
        });
    }

    /**
     * Fills every "#" in the items_number string with the given text, such as the count "2" after
     * a second pick.
     */
    private void setSelectedNumber(String number) {
        String txt = getString(R.string.items_number);
        numberSelectedView.setText(txt.replace("#", number));
    }

    @Override
    protected void onToolbarCreated(View abView) {
        usernameView = (TextView) abView.findViewById(R.id.ab_username);
    }
}
