/*
 * Builds and publishes a new offer from an image saved earlier to app-private storage. onCreate
 * loads that image, defaults the request body to a public "sale/change" offer, and wires the type
 * toggles, privacy toggle and currency spinner, which all write into the shared body and
 * offerTypes fields. A tap on the toolbar action runs submit, which Base64-encodes the image and
 * hands it to createOffer(String) for validation. That passes the body to
 * createOffer(NewOfferBody), which waits for a location before submitOffer posts to the server.
 */
package com.jalrivan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrivan.dialog.PrivacyChoiceDialog;
import com.jalrivan.model.NewOfferBody;
import com.jalrivan.model.SMOffer;
import com.jalrivan.util.U;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OfferCreationActivity extends TitleToolbarActivity
		implements CompoundButton.OnCheckedChangeListener, PrivacyChoiceDialog.PrivacyDialogListener {
	public static final String OFFER_BITMAP_KEY = "offerBitmapKey";
	private String TAG = "OfferCreationActivity";
	@InjectView(R.id.n_offer_image) ImageView offerImage;
	@InjectView(R.id.n_offer_currency_spinner) Spinner currencySpinner;
	@InjectView(R.id.free_btn) ToggleButton freeBtn;
	@InjectView(R.id.exchange_btn) ToggleButton exchangeBtn;
	@InjectView(R.id.sale_btn) ToggleButton saleBtn;
	@InjectView(R.id.n_privacy_btn) ToggleButton privacyBtn;
	@InjectView(R.id.progress_wheel) View progressWheel;
	@InjectView(R.id.n_offer_description) EditText offerDescription;
	@InjectView(R.id.n_price_input) EditText priceInput;
	@InjectView(R.id.n_blurring) View blur;

	/**
	 * Request body filled in over the screen's lifetime: defaults in onCreate, privacy from the
	 * toggle and dialog, and the rest in createOffer.
	 */
	NewOfferBody body = new NewOfferBody();
	Bitmap bitmap;
	String selectedCurrency;
	String priceInputText;
	App app;

	// offer types selected, like "sale", "change"
	List<String> offerTypes = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_offer_layout);
		ButterKnife.inject(this);
		app = (App)getApplication();

		// Seeded to match the sale and exchange toggles checked further down. Their listeners are
		// attached only afterwards, so those checks add no duplicate entries.
		offerTypes.add("sale");
		offerTypes.add("change");

		body.kind = "sale/change";
		body.auth_token = App.getAuthToken();
		body.privacy = "public";
		ViewGroup root = (ViewGroup) getWindow().getDecorView();
		U.setTypefaceForAllChildViews(App.circeLight, root);
		U.setTypefaceForIds(App.brandonReg, root, R.id.sale_btn, R.id.exchange_btn, R.id.free_btn);


		privacyBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Turning privacy on only opens the choice dialog; body.privacy is set later in
				// onPrivacyOptionSelected.
				if (isChecked){
					PrivacyChoiceDialog dialog = new PrivacyChoiceDialog();
					dialog.show(getSupportFragmentManager(), "privacy");
				}else{
					body.privacy = "public";
				}
			}
		});


		offerDescription.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.i(TAG, "descriptionContainer onFocusChange, hasFocus: "+hasFocus);
				if (!hasFocus){
					U.hideKeyboard(OfferCreationActivity.this);
				}
			}
		});

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
		        R.array.currency_array, android.R.layout.simple_spinner_item);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		currencySpinner.setAdapter(adapter);
		currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				CharSequence charSequence = (CharSequence)parent.getAdapter().getItem(position);
				selectedCurrency = charSequence.toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		// Currency stays empty until the spinner reports a selection through its listener.
		selectedCurrency = "";

		// The stream closes automatically, and an IOException is only printed.
		try (FileInputStream image = openFileInput(Const.IMG_FILENAME)) {
			bitmap = BitmapFactory.decodeStream(image);
		} catch (IOException e) {e.printStackTrace();}
		RoundedTransformation transformation = new RoundedTransformation(25);
		// The rounded version is made from a mutable ARGB_8888 copy, so bitmap itself is uploaded
		// without rounding.
		offerImage.setImageDrawable(new BitmapDrawable(transformation.transform(bitmap.copy(Bitmap.Config.ARGB_8888, true))));

		saleBtn.setChecked(true);
		exchangeBtn.setChecked(true);
		setupRadioControls();

		setLoading(false);
	}

	@Override
	protected void onResume() {
		super.onResume();

		ImageView actionImage = (ImageView)toolbar.findViewById(R.id.action_image);
		actionImage.setImageResource(R.drawable.ic_done);

		View actionContainer = toolbar.findViewById(R.id.action);
		// The whole action container submits, not just its icon.
		actionContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	public void submit(){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Compressed as JPEG at quality 100; the Base64 text becomes body.image_data in
		// createOffer.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] byteArray = baos.toByteArray();
		String encodedImage = Base64.encodeToString(byteArray, 0, byteArray.length, Base64.DEFAULT);
		createOffer(encodedImage);
	}

	void setLoading(boolean loading){
		progressWheel.setVisibility(loading?View.VISIBLE:View.INVISIBLE);
	}


	private void setupRadioControls(){
		saleBtn.setOnCheckedChangeListener(this);
		freeBtn.setOnCheckedChangeListener(this);
		exchangeBtn.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		U.hideKeyboard(this);
		String offerTypePressed = null;

		int id = buttonView.getId();
		if (freeBtn.getId()==id){
			offerTypePressed = "gift";
			if (isChecked) {
				// disable sale and exchange
				if (saleBtn.isChecked()) {
					saleBtn.toggle();
				}
				if (exchangeBtn.isChecked()) {
					exchangeBtn.toggle();
				}
			}
		}else if(exchangeBtn.getId()==id) {
			offerTypePressed = "change";
			// disable free
			if (isChecked && freeBtn.isChecked()){
				freeBtn.toggle();
			}
		}else if(saleBtn.getId()==id) {
			offerTypePressed = "sale";
			// disable free
			if (isChecked && freeBtn.isChecked()){
				freeBtn.toggle();
			}
		}

		// remove drops only one occurrence. For example, starting from [sale, change], unchecking
		// exchange leaves [sale].
		if (isChecked) offerTypes.add(offerTypePressed); else offerTypes.remove(offerTypePressed);
		String types = "";
		for (String t: offerTypes) types = types+" "+t;
		Log.i(TAG, "types selected: "+types);
		// Price and currency can be edited only while sale is selected; otherwise the blur overlay
		// covers them.
		setPriceInputEnabled(offerTypes.contains("sale"));
	}

	private void setPriceInputEnabled(boolean enabled){
		priceInput.setEnabled(enabled);
		currencySpinner.setEnabled(enabled);
		blur.setVisibility(enabled?View.INVISIBLE:View.VISIBLE);
	}

	private void createOffer(String pic){
		body.image_data = pic;
		body.currency = selectedCurrency;

		// Checks run in order: an offer type, then a description, then a price for sales. The
		// first failure shows a toast and stops the submission.
		if (offerTypes.isEmpty()) errorMessage(getString(R.string.select_offer_type));
		else {
			// Gift overrides the other types. With both sale and change present, the last
			// assignment gives "sale/change".
			if (offerTypes.contains("gift")) body.kind="gift";
			else{
				if (offerTypes.contains("sale")) body.kind="sale";
				if (offerTypes.contains("change")) body.kind="change";
				if (offerTypes.contains("sale") && offerTypes.contains("change")) body.kind="sale/change";
			}

			body.description = offerDescription.getText().toString();
			if (body.description.isEmpty()) errorMessage(getString(R.string.description_empty));
			else{
				body.image_filter = "android test";
				String priceString = priceInput.getText().toString();
				// An empty price becomes 0, which then fails the check below for any kind
				// containing "sale", including "sale/change".
				if (!priceString.isEmpty()) body.price = Integer.parseInt(priceString); else body.price=0;

				if (body.kind.contains("sale") && body.price==0) {
					errorMessage(getString(R.string.price_empty_error));
				}
				else {
					// A description with no "#" asks for confirmation first, and the offer is sent
					// only if the positive button is pressed.
					if (!body.description.contains("#")){
						new MaterialDialog.Builder(this)
								.title(getString(R.string.add_hashtags_header))
								.titleGravity(GravityEnum.CENTER)
								.content(getString(R.string.no_hashtags_in_description))
								.positiveText(getString(R.string.publish))
								.negativeText(getString(R.string.cancel))
								.positiveColorRes(R.color.sm_green)
								.negativeColorRes(R.color.sm_green)
								.autoDismiss(true)
								.callback(new MaterialDialog.ButtonCallback() {
									@Override
									public void onPositive(MaterialDialog dialog) {
										super.onPositive(dialog);
										createOffer(body);
									}
								}).show();
					}else {
						createOffer(body);
					}
				}
			}
		}
	}

	void createOffer(final NewOfferBody body){
		// The spinner stays up until the server replies, and no request is sent until
		// LocationHelper delivers a location.
		setLoading(true);
		LocationHelper.getInstance().getLocation(new LocationHelper.OnRecieveLocationCallback() {
			@Override
			public void onRecieveLocation(Location location) {
				body.location = new NewOfferBody.SMLocation(location.getLatitude(), location.getLongitude());
				submitOffer(body);
			}
		});
	}

	void submitOffer(NewOfferBody body){
		app.server.createOffer(body, new Callback<SMOffer>() {
			@Override
			public void success(SMOffer smOffer, Response response) {
				Toast.makeText(getBaseContext(), "Offer successfully created", Toast.LENGTH_LONG).show();
				setLoading(false);
				Intent i = new Intent(getApplicationContext(), MainActivity.class);

				// CLEAR_TOP returns to an existing MainActivity by finishing the activities above
				// it, this screen included.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}

			@Override
			public void failure(RetrofitError error) {
				Toast.makeText(getBaseContext(), "Offer creation error", Toast.LENGTH_LONG).show();
				// On failure the screen keeps its inputs, so the user can submit again.
				setLoading(false);
			}
		});
	}


	void errorMessage(String error){
		Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onPrivacyOptionSelected(int which) {
		// Only indexes 0 and 1 change the setting; any other index leaves privacy as it was.
		// Unchecking the toggle sets it back to "public".
		if (which==0) body.privacy = "private_for_friends";
		else if(which==1) body.privacy = "public_except_friends";
	}

	@Override
	String getActionBarTitle() {
		return getString(R.string.publish);
	}
}
