/*
 * Checks the push messaging service against the local server. Creating the service sets up
 * notification channels, a new token is stored in AppSettings, and incoming messages become
 * notifications. Each notification's tap intent starts StartupActivity with an action and data
 * extra. The first test follows a transaction message to the details screen and checks that the
 * server received the new token. The second covers messages that show nothing, a token message
 * sent as a broadcast, notification-form fields, and a page link that opens in WebViewActivity.
 */
package com.w38s.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.hpulsa.android.R;
import com.w38s.AccountJobsTest;
import com.w38s.JobTestSupport;
import com.w38s.StartupActivity;
import com.w38s.TransactionDetailsActivity;
import com.w38s.WebViewActivity;
import com.w38s.model.AppSettings;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MessagingJobsTest extends JobTestSupport {

	@Test
	public void pushNotification() throws Exception {
		signIn("budi", "budi-token-0001");
		// The first transaction on page 1 supplies the id and voucher name that the message refers
		// to.
		JSONObject trx = AccountJobsTest.budiGet(runner, "transactions", "requests[transactions][page]", "1")
				.getJSONArray("results").getJSONObject(0);
		int trxId = trx.getInt("id");
		String voucher = trx.getJSONObject("voucher").getString("name");
		// the system starts the service when a message or a new token comes
		W38sMessagingService service = Robolectric.buildService(W38sMessagingService.class).create().get();
		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		// All three channels exist as soon as the service is created, before any message arrives.
		assertNotNull(manager.getNotificationChannel("transactions"));
		assertNotNull(manager.getNotificationChannel("promo"));
		assertNotNull(manager.getNotificationChannel("info"));
		service.onNewToken("fcm-token-77");
		assertEquals("fcm-token-77", AppSettings.getInstance(service).getFcmToken());

		Bundle data = new Bundle();
		data.putString("title", "Transaksi Sukses");
		data.putString("body", voucher + " sukses.");
		data.putString("channel_id", "transactions");
		data.putString("transaction_id", String.valueOf(trxId));
		// A data message with channel_id shows exactly one notification with the given title and
		// body in that channel.
		service.onMessageReceived(new RemoteMessage(data));
		List<Notification> shown = shadowOf(manager).getAllNotifications();
		assertEquals(1, shown.size());
		Notification notification = shown.get(0);
		assertEquals("Transaksi Sukses", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(voucher + " sukses.", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("transactions", notification.getChannelId());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		// The tap intent targets StartupActivity with action transaction_details, so the app
		// routes the tap only after it has started.
		assertEquals(StartupActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("transaction_details", open.getStringExtra("action"));
		// a second message within the same second is a notification of its own
		Thread.sleep(2);
		service.onMessageReceived(new RemoteMessage(data));
		assertEquals(2, shadowOf(manager).getAllNotifications().size());

		// the user taps it: the app starts and shows the transaction; its requests carry the new token
		runner.launch(StartupActivity.class, open);
		runner.runUntil(() -> runner.current instanceof TransactionDetailsActivity && runner.texts().contains(voucher), 20000);
		assertTrue(runner.texts().containsAll(List.of(voucher, String.valueOf(trxId), "Sukses")));
		// The server records, for the account, the token that the app's requests carried, and it
		// matches the one given to onNewToken.
		assertEquals("fcm-token-77", runner.server.regId("budi"));
	}

	/** A message without a channel shows nothing; a token message goes to the app's receiver only;
	 * notification fields count as data; a deposit or a page opens the app with its action. */
	@Test
	public void pushMessageRules() throws Exception {
		W38sMessagingService service = Robolectric.buildService(W38sMessagingService.class).create().get();
		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		// This message has no channel_id.
		service.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("title", "Promo").addData("body", "Diskon").build());
		// This message has a token field, so it goes only to the broadcast despite having a
		// channel, title and body.
		service.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("token", "abc").addData("title", "X")
				.addData("body", "Y").addData("channel_id", "info").build());
		assertEquals(0, shadowOf(manager).getAllNotifications().size());
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast is read because the list can also hold earlier ones.
		assertEquals("com.w38s.TOKEN_RECEIVER", sent.get(sent.size() - 1).getAction());
		assertEquals("abc", sent.get(sent.size() - 1).getStringExtra("token"));

		Bundle notification = new Bundle();
		notification.putString("gcm.n.e", "1");
		notification.putString("gcm.n.title", "Deposit Sukses");
		notification.putString("gcm.n.body", "Saldo bertambah.");
		notification.putString("gcm.n.android_channel_id", "info");
		notification.putString("deposit_id", "1234");
		// Built from a Bundle, the message carries notification-form keys instead of plain data,
		// and deposit_id becomes the tap intent's data with action deposit_details.
		service.onMessageReceived(new RemoteMessage(notification));
		Notification shown = shadowOf(manager).getAllNotifications().get(0);
		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals("Deposit Sukses", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("info", shown.getChannelId());
		assertEquals("deposit_details", open.getStringExtra("action"));
		assertEquals("1234", open.getStringExtra("data"));
		// Clearing the shown notifications lets the next check read index 0 as the new one.
		manager.cancelAll();
		service.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("title", "Promo").addData("body", "Diskon")
				.addData("channel_id", "promo").addData("webview", "/promo").build());
		open = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
		// A webview field gives action webview, with the path as data.
		assertEquals("webview", open.getStringExtra("action"));
		assertEquals("/promo", open.getStringExtra("data"));
		// tapped, it opens the page
		signIn("budi", "budi-token-0001");
		// The saved tap intent is replayed after sign-in by launching StartupActivity with it.
		runner.launch(StartupActivity.class, open);
		runner.runUntil(() -> runner.current instanceof WebViewActivity, 20000);
		String loaded = shadowOf((WebView) runner.current.findViewById(R.id.webView)).getLastLoadedUrl();
		// The loaded URL ends with the full page address, the base URL plus the path,
		// Base64-encoded without line breaks and then URI-encoded.
		assertTrue(loaded.endsWith(Uri.encode(Base64.encodeToString((runner.server.getBaseUrl() + "/promo").getBytes(), Base64.NO_WRAP))));
	}
}
