/*
 * Stores a config with a payment service, credentials, an auth result whose private payment list
 * names that service, and the recipient contact "u2" using the same service, all before any
 * launch. Each test launches Main through launchUntilBobIsKnown, which waits until ContactsService
 * has loaded that contact, and then uses PaymentManager to reach the send money screen.
 * sendFromTheChatWithBob types the amount, presses send, and waits for the intent handed to the
 * payment app. The first test then feeds return links to Main, and the second replaces the stored
 * data with two services and drives the chooser dialog.
 */
package com.jalletec.indoona.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalletec.indoona.Main;
import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.BaseActivity;
import com.jalletec.indoona.app.activity.ChatActivity;
import com.jalletec.indoona.app.activity.ChildActivity;
import com.jalletec.indoona.app.activity.PeerProfileActivity;
import com.jalletec.indoona.app.dialog.BaseAlertDialog;
import com.jalletec.indoona.app.dialog.PaymentServiceDialog;
import com.jalletec.indoona.app.ui.PaymentManager;
import com.jalletec.indoona.core.model.ChatTarget;
import com.jalletec.indoona.core.model.ContactGroup;
import com.jalletec.indoona.core.operation.StorageManager;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.testing.AppRunner;
import com.jalletec.indoona.testing.FakeHttpServer;
import com.jalletec.indoona.testing.Operations;
import com.jalletec.indoona.testing.TestAccount;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 55: sending money to a contact: /payment/init creates the transaction, which is stored and
 * handed to the payment app; its return link on Main, for the stored transaction only, reopens
 * the chat, or the profile when the payment did not go through. No payment app answers "paid"
 * here: the return link says the payment failed.
 */
@RunWith(RobolectricTestRunner.class)
public class SendMoneyTest {

	private FakeHttpServer http;
	private AppRunner runner;

	@Before
	public void setUp() throws Exception {
		http = new FakeHttpServer();
		runner = new AppRunner();
		// One default service with EUR as its currency and IT as its country; the chooser test
		// stores its own two-service config over this one.
		JSONObject config = TestAccount.mainConfig(http).put("payment", new JSONObject().put("default", "satispay")
				.put("services", new JSONObject().put("satispay", new JSONObject().put("label", "Satispay")
						.put("currencies", new JSONArray().put("EUR")).put("supportedCountries", new JSONArray().put("IT"))
						.put("storeUrl", "market://details?id=com.example.pay"))));
		TestAccount.storeMainConfig(config);
		TestAccount.pointConfigAt(http);
		TestAccount.storeCredentials();
		JSONObject account = TestAccount.authResult(http, null);
		// The user's own services; getSortedServices is expected to offer the ones the user and
		// the recipient both list.
		account.getJSONObject("private").put("payment", new JSONObject().put("services", new JSONArray().put("satispay")));
		TestAccount.storeAuthResult(account);
		// the recipient, an app contact who uses the same payment service, as stored by an earlier session
		JSONObject bob = new JSONObject().put("xid", "u2").put("name", "Bob").put("e164", "+393339999999")
				.put("payment", new JSONObject().put("services", new JSONArray().put("satispay")));
		// ContactsWriteOperation takes the contacts as a JSON array string, and the write must
		// succeed before the launch reads contacts.
		assertTrue(Operations.run(StorageManager.getOrCreate(), new StorageManager.ContactsWriteOperation(new JSONArray().put(bob).toString())));
	}

	@After
	public void tearDown() throws Exception {
		runner.stop();
		http.stop();
	}

	@Test
	public void moneySentFromAChatComesBackUnpaidToTheProfile() throws Exception {
		// The transaction id t1 is stored, and only a return link that names it is acted on.
		http.on("POST", "/2/payment/init", 200, "{\"transaction_id\":\"t1\"}");
		final BaseActivity main = launchUntilBobIsKnown();

		// from the chat with Bob: the one service both use opens the send money screen
		ContactGroup service = PaymentManager.getInstance().getSortedServices("u2").get(0);
		assertEquals("satispay", service.getKey());
		sendFromTheChatWithBob(main, service, "5");
		FakeHttpServer.Request init = http.last("/2/payment/init");
		assertEquals("satispay", init.param("provider"));
		assertEquals("u2", init.param("recipient"));
		// The amount is sent in hundredths: "5" becomes 5 × 100 = 500.
		assertEquals("500", init.param("amount"));
		assertEquals("EUR", init.param("currency"));
		// A USER_INFO chat target sends no room parameter.
		assertNull(init.param("room"));
		// Index 0 holds the payment app intent because the helper cleared the list just before
		// sending.
		Uri pay = runner.startedActivities.get(0).getData();
		assertEquals("satispay", pay.getScheme());
		assertEquals("t1", pay.getQueryParameter("transaction_id"));
		assertEquals("+393339999999", pay.getQueryParameter("to"));
		// The callback link carries the service key, and Main is what handles it below.
		assertEquals("indoona://payment/satispay/result", pay.getQueryParameter("callback_url"));

		// the payment app returns: a link for another transaction is ignored; this one, unpaid, opens Bob's profile
		runner.startedActivities.clear();
		// This link names t0 rather than the stored t1, so it must lead nowhere.
		runner.start(new Intent(Intent.ACTION_VIEW, Uri.parse("indoona://payment/satispay/result?transaction_id=t0&result=ok"))
				.setClass(runner.app, Main.class));
		// t1 with result ko is the stored transaction, unpaid.
		runner.start(new Intent(Intent.ACTION_VIEW, Uri.parse("indoona://payment/satispay/result?transaction_id=t1&result=ko"))
				.setClass(runner.app, Main.class));
		// A longer limit of 20000, as with the other waits that depend on background work.
		assertTrue(runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return runner.startedActivity(PeerProfileActivity.class) != null;
			}
		}));
		// The unpaid result must not also open the chat.
		assertNull(runner.startedActivity(ChatActivity.class));
	}

	@Test
	public void withTwoServicesTheChooserListsBothAndTheSecondOpensItsSendMoneyScreen() throws Exception {
		// Ann and Bob both use Satispay and Jiffy
		JSONObject config = TestAccount.mainConfig(http).put("payment", new JSONObject().put("default", "satispay")
				.put("services", new JSONObject()
						.put("satispay", new JSONObject().put("label", "Satispay").put("currencies", new JSONArray().put("EUR"))
								.put("supportedCountries", new JSONArray().put("IT")))
						.put("jiffy", new JSONObject().put("label", "Jiffy").put("currencies", new JSONArray().put("EUR"))
								.put("supportedCountries", new JSONArray().put("IT")))));
		// Overwrites setUp's config, account and contact with two-service versions before the
		// launch reads them.
		TestAccount.storeMainConfig(config);
		JSONObject account = TestAccount.authResult(http, null);
		account.getJSONObject("private").put("payment", new JSONObject().put("services", new JSONArray().put("satispay").put("jiffy")));
		TestAccount.storeAuthResult(account);
		JSONObject bob = new JSONObject().put("xid", "u2").put("name", "Bob").put("e164", "+393339999999")
				.put("payment", new JSONObject().put("services", new JSONArray().put("satispay").put("jiffy")));
		assertTrue(Operations.run(StorageManager.getOrCreate(), new StorageManager.ContactsWriteOperation(new JSONArray().put(bob).toString())));
		final BaseActivity main = launchUntilBobIsKnown();

		// from the chat with Bob: two services, so the chat asks which one to pay with
		ArrayList<ContactGroup> services = PaymentManager.getInstance().getSortedServices("u2");
		assertEquals(2, services.size());
		ChatTarget chat = new ChatTarget("u2@" + TestAccount.DOMAIN, "online", "u2", "Bob", "", false, ChatTarget.Kind.GROUP_CHAT);
		// Shows the chooser directly through BaseAlertDialog, with the choice message, both user
		// ids, the service list and the chat target as its arguments.
		BaseAlertDialog.showFragment(main.getSupportFragmentManager(), PaymentServiceDialog.class.getCanonicalName(),
				PaymentServiceDialog.createArguments(main.getString(R.string.payment_service_choice_message), "u1", "u2", services, chat));
		runner.pump();
		DialogFragment chooser = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(PaymentServiceDialog.class.getCanonicalName());
		// The list is the first child of the dialog's custom frame.
		ListView list = (ListView) ((ViewGroup) chooser.getDialog().findViewById(R.id.custom)).getChildAt(0);
		ListAdapter rows = list.getAdapter();
		assertEquals(2, rows.getCount());
		// Rows follow the getSortedServices order: the default service first, then the second one.
		assertEquals("Satispay", ((TextView) rows.getView(0, null, list).findViewById(R.id.tvPaymentServiceName)).getText().toString());
		assertEquals("Jiffy", ((TextView) rows.getView(1, null, list).findViewById(R.id.tvPaymentServiceName)).getText().toString());

		runner.startedActivities.clear();
		// Position 1 picks the second service, and its send money screen is expected to show that
		// service's label.
		list.performItemClick(rows.getView(1, null, list), 1, rows.getItemId(1));
		runner.pump();
		BaseActivity sendMoney = (BaseActivity) runner.start(runner.startedActivity(ChildActivity.class));
		assertEquals("Jiffy", ((TextView) sendMoney.findViewById(R.id.payment_service_label)).getText().toString());
	}

	@Test
	public void anAmountTypedWithACommaIsSentAsThatAmount() throws Exception {
		http.on("POST", "/2/payment/init", 200, "{\"transaction_id\":\"t1\"}");
		final BaseActivity main = launchUntilBobIsKnown();

		sendFromTheChatWithBob(main, PaymentManager.getInstance().getSortedServices("u2").get(0), "5,5");
		// "5,5" is read as 5.5, sent as 5.5 × 100 = 550, and written into the payment link with a
		// dot as "5.5".
		assertEquals("550", http.last("/2/payment/init").param("amount"));
		assertEquals("5.5", runner.startedActivities.get(0).getData().getQueryParameter("amount"));
	}

	/** From the chat with Bob, opens the send money screen of the service, sends the amount and waits for the payment app. */
	private void sendFromTheChatWithBob(BaseActivity main, ContactGroup service, String amount) throws Exception {
		ChatTarget chat = new ChatTarget("u2@" + TestAccount.DOMAIN, "online", "u2", "Bob", "", false, ChatTarget.Kind.USER_INFO);
		// Sender u1 to recipient u2; this records a ChildActivity intent for the send money
		// screen, which is started next.
		PaymentManager.getInstance().requestSendMoney("u1", "u2", service, main, chat);
		runner.pump();
		BaseActivity sendMoney = (BaseActivity) runner.start(runner.startedActivity(ChildActivity.class));
		// Cleared so that the first activity started after sending is the payment app's.
		runner.startedActivities.clear();
		((EditText) sendMoney.findViewById(R.id.insert_import)).setText(amount);
		sendMoney.findViewById(R.id.send_money_button).performClick();
		assertTrue(runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return !runner.startedActivities.isEmpty();
			}
		}));
	}

	/** Starts the app from its launcher and waits until the contacts service knows Bob. */
	private BaseActivity launchUntilBobIsKnown() throws Exception {
		BaseActivity main = (BaseActivity) runner.launch();
		assertTrue(runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				// getInstance is checked for null first, because the service may not exist yet
				// when polling starts.
				return ContactsService.getInstance() != null && ContactsService.getInstance().getIndoonaContactById("u2") != null;
			}
		}));
		return main;
	}
}
