/*
 * Collects an amount and currency for a payment to one contact, then starts the payment in an
 * external app. onCreate fills recipient and payment service data from saved state or from the
 * arguments and the contacts service; onCreateView builds the header, avatar, currency spinner and
 * amount field. sendMoney validates the amount, enqueues a payment-init request, stores the
 * returned transaction id on transactionParameters, writes it, and only then opens the payment
 * URI, or the store page when no app handles it. The spinner updates fractionDigits, which caps
 * the decimals AmountTextWatcher accepts.
 */
package com.jalletec.indoona.app.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.helpers.ViewUtils.CircleTransformation;
import com.jalletec.indoona.app.ui.AvatarBuilder;
import com.jalletec.indoona.app.ui.PaymentManager;
import com.jalletec.indoona.core.model.ChatTarget;
import com.jalletec.indoona.core.model.ContactGroup;
import com.jalletec.indoona.core.model.Person;
import com.jalletec.indoona.core.operation.AccountApi;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.StorageManager;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.util.IntentUtils;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.XmppUtils;

import java.util.ArrayList;
import java.util.Currency;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMoneyFragment extends BaseFragment implements AdapterView.OnItemSelectedListener {
    /**
     * The xid comes from the arguments; display name, address and avatar are looked up from the
     * contacts service on a fresh start or restored from saved state.
     */
    private String recipientXid;
    private String recipientDisplayName;
    private String recipientAvatar;
    private String senderXid;
    /**
     * Supplies the currency codes (getMembers), header label (getDescription), icon URL
     * (getLocation) and the store query used when no payment app is installed (getStatus).
     */
    private ContactGroup paymentService;

    private String recipientAddress;

    /**
     * Currency codes indexed by spinner position; empty until onCreate assigns the payment
     * service's members.
     */
    private ArrayList<String> currencyOptions;
    private int selectedCurrencyPosition;
    private String selectedCurrency;
    /**
     * Allowed decimals for the selected currency; starts at 2 in onCreate and is replaced from
     * java.util.Currency in onCreateView and on each spinner change.
     */
    private int fractionDigits;

    private EditText amountField;
    private AmountTextWatcher amountWatcher;

    /**
     * Chat target for the payment: isActive decides whether a group is notified, its target id
     * goes into the intent extras, and its note receives the transaction id before it is written
     * to storage.
     */
    private ChatTarget transactionParameters;
    private View rootView;
    /**
     * Strong reference to the Picasso target; Picasso holds targets weakly, so without this field
     * the avatar callback could be garbage collected before it runs.
     */
    private Target avatarTarget;

    public SendMoneyFragment() {
        currencyOptions = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // A restored fragment takes every value from its own saved bundle and skips the contacts
        // lookup.
        if (savedInstanceState != null) {
            transactionParameters = (ChatTarget) savedInstanceState.getSerializable("TRANSACTION_PARAMETERS");
            recipientAvatar = savedInstanceState.getString("RECIPIENT_AVATAR");
            recipientXid = savedInstanceState.getString("RECIPIENT_XID");
            senderXid = savedInstanceState.getString("SENDER_XID");
            recipientDisplayName = savedInstanceState.getString("RECIPIENT_DISPLAY_NAME");
            recipientAddress = savedInstanceState.getString("RECIPIENT_ADDRESS");
            paymentService = (ContactGroup) savedInstanceState.getSerializable("PAYMENT_SERVICE");

            selectedCurrencyPosition = savedInstanceState.getInt("SELECTED_CURRENCY_POSITION");
            selectedCurrency = savedInstanceState.getString("SELECTED_CURRENCY");
        } else {
            // Fresh start: the arguments bundle must be set, since it is read without a null
            // check; each key inside it is optional.
            Bundle args = this.getArguments();

            if (args.containsKey("TRANSACTION_PARAMETERS"))
                this.transactionParameters = (ChatTarget) args.getSerializable("TRANSACTION_PARAMETERS");

            if (args.containsKey("SENDER_XID"))
                this.senderXid = args.getString("SENDER_XID");

            if (args.containsKey("RECIPIENT_XID"))
                recipientXid = args.getString("RECIPIENT_XID");


            ContactsService cs = ContactsService.getInstance();
            if (cs != null) {
                // With no contacts service or no contact for this xid, the avatar, name and
                // address stay null.
                Person recipient = cs.getIndoonaContactById(recipientXid);
                if (recipient != null) {
                    this.recipientAvatar = recipient.getAvatarUrl();
                    // The display name is read from the contact's last name and the address, later
                    // sent as the payee, from its first name.
                    this.recipientDisplayName = recipient.getLastName();
                    this.recipientAddress = recipient.getFirstName();
                }
            }

            if (args.containsKey("PAYMENT_SERVICE")) {
                paymentService = (ContactGroup) args.getSerializable("PAYMENT_SERVICE");
            }
        }

        // Without a payment service the list stays the empty one made in the constructor.
        if (paymentService != null) {
            currencyOptions = paymentService.getMembers();
        }

        // Runs after either branch, so the selection always begins at the first currency; the list
        // must hold at least one entry or get(0) throws IndexOutOfBoundsException.
        selectedCurrencyPosition = 0;
        selectedCurrency = currencyOptions.get(selectedCurrencyPosition);
        fractionDigits = 2;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the same keys that onCreate reads back when savedInstanceState is not null.
        super.onSaveInstanceState(outState);

        outState.putSerializable("TRANSACTION_PARAMETERS", transactionParameters);
        outState.putString("RECIPIENT_AVATAR", recipientAvatar);
        outState.putString("RECIPIENT_XID", recipientXid);
        outState.putString("SENDER_XID", senderXid);
        outState.putString("RECIPIENT_DISPLAY_NAME", recipientDisplayName);
        outState.putString("RECIPIENT_ADDRESS", recipientAddress);
        outState.putSerializable("PAYMENT_SERVICE", paymentService);

        outState.putInt("SELECTED_CURRENCY_POSITION", selectedCurrencyPosition);
        outState.putString("SELECTED_CURRENCY", selectedCurrency);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_send_money, container, false);
        TextView paymentServiceLabel = (TextView) rootView.findViewById(R.id.payment_service_label);
        ImageView paymentServiceIcon = (ImageView) rootView.findViewById(R.id.payment_service_icon);

        // The header label and icon are set only for values that are present; a missing service
        // leaves the layout's defaults.
        if (paymentService != null) {
            String label = paymentService.getDescription();
            if (label != null)
                paymentServiceLabel.setText(label);

            String iconUrl = paymentService.getLocation();
            if (iconUrl != null)
                Picasso.with(getActivity()).load(Uri.parse(iconUrl)).into(paymentServiceIcon);
        }

        ImageView recipientAvatarImageView = (ImageView) rootView.findViewById(R.id.recipient_avatar);
        TextView recipientNameTextView = (TextView) rootView.findViewById(R.id.recipient_name);
        recipientNameTextView.setText(recipientDisplayName);
        loadAvatar(recipientAvatar, recipientAvatarImageView);

        //Currency selection
        Spinner currencySelect = (Spinner) rootView.findViewById(R.id.currency);
        currencySelect.setSelection(selectedCurrencyPosition);
        if (paymentService != null) {
            // onItemSelected reads the chosen code from currencyOptions by spinner position, so
            // this list and currencyOptions need the same entries in the same order; both are
            // taken from getMembers.
            ArrayList<String> currencies = paymentService.getMembers();
            if (currencies != null) {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getMainActivity(),
                        android.R.layout.simple_spinner_item,
                        currencies);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                currencySelect.setAdapter(adapter);
                currencySelect.setOnItemSelectedListener(this);
            }
        }
        // amount input
        amountField = (EditText) rootView.findViewById(R.id.insert_import);

        //init watcher
        Currency currencyObject = Currency.getInstance(selectedCurrency);
        if (currencyObject != null) {
            // Replaces the default 2 with the code's ISO 4217 digits, for example 2 for EUR and 0
            // for JPY.
            fractionDigits = currencyObject.getDefaultFractionDigits();
        }
        // The watcher takes the decimal limit now; onItemSelected later changes it through
        // setDecimalPlaces without replacing the watcher.
        amountWatcher = new AmountTextWatcher(amountField, fractionDigits);

        //assign the listener
        amountField.addTextChangedListener(amountWatcher);

        Button sendButton = (Button) rootView.findViewById(R.id.send_money_button);
        sendButton.setText(R.string.payment_send_money);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMoney();
            }
        });

        // Turns on the up arrow, which onOptionsItemSelected handles as android.R.id.home.
        setupActionBar();
        return rootView;
    }

    /**
     * With a URL, loads it through Picasso cropped to a circle and falls back to a generated
     * avatar on failure; with a null or empty URL, shows the generated avatar at once. Both
     * generated avatars are built from the recipient xid and display name.
     */
    private void loadAvatar(String avatarUrl, final ImageView avatarView) {
        if (!TextUtils.isEmpty(avatarUrl)) {
            // load avatar url, falling back to a generated placeholder on failure
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    avatarView.setImageBitmap(bitmap);
                }

                @Override
                public void onBitmapFailed(Drawable drawable) {
                    Drawable placeholder = new AvatarBuilder(getActivity())
                            .setFullName(recipientXid, recipientDisplayName)
                            .setSizeResource(R.dimen.payment_recipient_avatar_size)
                            .getDrawable();
                    avatarView.setImageDrawable(placeholder);
                }

                @Override
                public void onPrepareLoad(Drawable drawable) {

                }
            };

            avatarTarget = target;
            Picasso.with(Indoona.getAppContext())
                    .load(avatarUrl)
                    .transform(new CircleTransformation())
                    .into(target);

        } else {
            // use placeholder
            Drawable placeholder = new AvatarBuilder(getActivity())
                    .setFullName(recipientXid, recipientDisplayName)
                    .setSizeResource(R.dimen.payment_recipient_avatar_size)
                    .getDrawable();
            avatarView.setImageDrawable(placeholder);
        }
    }

    public void setupActionBar() {
        android.support.v7.app.ActionBar actionBar = getMainActivity().getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Accepts either decimal separator by turning a comma into a dot, so "12,50" parses to 12.5;
     * text that still fails, such as "1.2.3" or ".", gives NaN.
     */
    private double parseAmount(String text) {
        try {
            return Double.parseDouble(text.replace(',', '.'));
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private void sendMoney() {
        // Rejects empty text and anything not above zero; NaN from parseAmount fails the > 0.0
        // test too, so "0", "-" and "." all show the invalid-amount dialog.
        if (this.amountField.getText().toString().isEmpty() || !(parseAmount(this.amountField.getText().toString()) > 0.0)) {
            this.getMainActivity().showErrorDialog(this.getString(R.string.payment_invalid_amount_message));
        } else {

            // amount is the double placed in the payment URI; minorUnits, computed by
            // PaymentManager from the dot-normalised text and the currency code, is what the init
            // request carries.
            final double amount = parseAmount(this.amountField.getText().toString());
            final int minorUnits = PaymentManager.getInstance().toMinorUnits(this.amountField.getText().toString().replace(',', '.'), this.selectedCurrency);

            String groupNameToNotify = null;
            // Only an active chat target names a group to notify, using the local part of its
            // target id before the @; otherwise null is sent. transactionParameters must be set or
            // this throws.
            if (this.transactionParameters.isActive()) {
                groupNameToNotify = org.jivesoftware.smack.util.StringUtils.parseName(this.transactionParameters.getTargetId());
            }

            final AccountApi.PaymentInitOperation initTransaction = new AccountApi.PaymentInitOperation(
                    "satispay",
                    this.recipientXid,
                    minorUnits,
                    this.selectedCurrency,
                    groupNameToNotify
            );

            // Runs the init request on the AccountApi queue with no delay; the first Runnable
            // handles success and the second handles failure, both posted through this fragment's
            // handler.
            OperationQueue.enqueueOn(AccountApi.getInstance(), initTransaction, this.getHandler(),
                    new Runnable() {
                        @Override
                        public void run() {
                            // A null or non-JSON result, or one without transaction_id, ends in
                            // the catch blocks below and shows the failure dialog.
                            JSONObject result = (JSONObject) initTransaction.getResult();

                            try {
                                // read transaction id
                                final String transactionId = result.getString("transaction_id");

                                // The id is stored as the target's note before the write, so the
                                // saved record carries it.
                                transactionParameters.setNote(transactionId);
                                StorageManager.PaymentTransactionWriteOperation writeTransaction = new StorageManager.PaymentTransactionWriteOperation(transactionParameters);

                                // The external app is opened only from this write's success
                                // callback, so the transaction is recorded locally before the
                                // payment starts; no failure callback is given.
                                OperationQueue.enqueueOn(StorageManager.trimCompleted(),
                                        writeTransaction,
                                        getHandler(),
                                        new Runnable() {
                                            @Override
                                            public void run() {

                                                //try to invoke activity with intent
                                                Uri satispayUri = Uri.parse("satispay://external/indoona/sendmoney").buildUpon()
                                                        .appendQueryParameter("transaction_id", transactionId)
                                                        .appendQueryParameter("amount", String.valueOf(amount))
                                                        .appendQueryParameter("currency", selectedCurrency)
                                                        .appendQueryParameter("to", recipientAddress)
                                                        .appendQueryParameter("callback_url", "indoona://payment/satispay/result")
                                                        .build();

                                                // The URI built above carries the transaction id,
                                                // the amount as String.valueOf(double) (12.5 becomes
                                                // "12.5"), the currency code, the recipient address
                                                // as payee and a callback URI in this app's own
                                                // scheme.
                                                Intent intent = null;
                                                try {
                                                    intent = new Intent(Intent.ACTION_VIEW, satispayUri);
                                                    Bundle transactionExtras = new Bundle();
                                                    // Extras carry full JIDs: the sender and recipient
                                                    // xids joined with the configured domain, plus the
                                                    // chat target id as TO_JID.
                                                    transactionExtras.putString("SENDER_JID", XmppUtils.joinJid(senderXid, XmppUtils.getConfigDomain(true)));
                                                    transactionExtras.putString("RECIPIENT_JID", XmppUtils.joinJid(recipientXid, XmppUtils.getConfigDomain(true)));
                                                    transactionExtras.putString("TO_JID", transactionParameters.getTargetId());
                                                    intent.putExtras(transactionExtras);

                                                    startActivity(intent);
                                                } catch (ActivityNotFoundException exc) {
                                                    // no app handles the payment uri: open the store page
                                                    String query = IntentUtils.extractQueryValue(paymentService.getStatus());
                                                    // The store query comes from the payment service's
                                                    // status string, parsed by IntentUtils.
                                                    IntentUtils.openMarketDetails(getMainActivity(), query);
                                                }


                                            }
                                        },
                                        null,
                                        0L);


                            } catch (JSONException e) {
                                // A missing transaction_id or any other error is logged and
                                // reported to the user. Nothing is written locally.
                                e.printStackTrace();
                                // The callback can run after the fragment is detached, so the
                                // dialog is shown only while an activity is attached.
                                if (getActivity() != null)
                                    getMainActivity().showErrorDialog(getString(R.string.alert_operation_failed));
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (getActivity() != null)
                                    getMainActivity().showErrorDialog(getString(R.string.alert_operation_failed));
                            }
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            // The failure dialog appears only with a non-null error code and an
                            // attached activity; otherwise the failure is silent.
                            Integer errorCode = (Integer) initTransaction.getError();
                            if (getActivity() != null && errorCode != null) {
                                String msg = getString(R.string.alert_operation_failed);
                                getMainActivity().showErrorDialog(msg);
                            }
                        }
                    },
                    0L
            );
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.log("INDOONA3", "CLICK ITEM: "+item.getItemId());
        boolean result = true;
        switch(item.getItemId()) {
            case android.R.id.home: {
                // Up navigation finishes the whole host activity rather than popping this
                // fragment.
                getMainActivity().finish();
                break;
            }

            default: {
                // Any other item goes to the superclass, whose return value is passed back.
                result = super.onOptionsItemSelected(item);
                break;
            }
        }

        return result;
    }


    @Override
    public void onReady() {
        checkActivity();
    }

    private void checkActivity() {
        if (this.getActivity() == null)	return;


    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        selectedCurrencyPosition = pos;
        // Keeps currency, decimals and watcher in step with the spinner; for example picking JPY
        // sets 0 decimals, after which the field rejects any digit after the separator.
        selectedCurrency = currencyOptions.get(selectedCurrencyPosition);
        fractionDigits = Currency.getInstance(selectedCurrency).getDefaultFractionDigits();
        amountWatcher.setDecimalPlaces(fractionDigits);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        //NOP
    }

    /**
     * Reverts any edit that would leave the amount field in an invalid format, restoring both the
     * last valid text and the cursor.
     */
    public class AmountTextWatcher implements TextWatcher {
        private int decimalPlaces;
        private EditText amountEditText;
        private String previousText;
        private int cursorPosition;
        private boolean ignoreNextChange;

        public AmountTextWatcher(EditText amountEditText, int decimalPlaces) {
            this.decimalPlaces = decimalPlaces;
            this.amountEditText = amountEditText;
            this.previousText = "";
            this.ignoreNextChange = false;
        }

        public void setDecimalPlaces(int decimalPlaces) {
            this.decimalPlaces = decimalPlaces;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // While a restore is in progress the snapshot is left alone, so previousText still
            // holds the last valid text.
            if (!ignoreNextChange) {
                this.previousText = s.toString();
                this.cursorPosition = this.amountEditText.getSelectionStart();
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // A change that fails validation is undone by restoreText; its setText triggers these
            // callbacks again, and the flag makes that second pass skip validation and then clear
            // itself.
            if (!ignoreNextChange) {
                // check validity
                if (!this.isValidAmount(s.toString())) {
                    this.ignoreNextChange = true;
                    this.restoreText();
                }
            } else {
                this.ignoreNextChange = false;
            }
        }

        private void restoreText() {
            this.amountEditText.setText(this.previousText);
            // The cursor returns to where it was before the rejected edit, a position that lies
            // within previousText.
            this.amountEditText.setSelection(this.cursorPosition);
        }

        private boolean isValidAmount(String amount) {
            // The || adds an empty alternative, so a full match accepts digits with an optional
            // dot and up to decimalPlaces digits after it, the empty string, or a lone dot. With
            // decimalPlaces 2, "12", "12.", ".5" and "12.34" pass and "12.345" fails; with 0,
            // "12." passes but "12.3" fails.
            Pattern validDot = Pattern.compile("[0-9]*((\\.[0-9]{0," + decimalPlaces + "})?)||(\\.)?");
            // Same rule with a comma; text mixing both separators, such as "1.2,3", matches
            // neither pattern.
            Pattern validComma = Pattern.compile("[0-9]*((,[0-9]{0," + decimalPlaces + "})?)||(,)?");

            Matcher dotMatcher = validDot.matcher(amount);
            Matcher commaMatcher = validComma.matcher(amount);

            return dotMatcher.matches() || commaMatcher.matches();
        }
    }
}
