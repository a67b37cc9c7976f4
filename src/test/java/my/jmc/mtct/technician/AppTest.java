package my.jmc.mtct.technician;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final MtctFirebaseMessagingService service = Robolectric.setupService(MtctFirebaseMessagingService.class);
    private final NotificationManager manager = service.getSystemService(NotificationManager.class);
    private final SharedPreferences prefs = service.getSharedPreferences("mtct", 0);

    /** Hands the service a push as Google Play services would, and returns what it posted. */
    private Notification push(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        manager.cancelAll();
        service.onMessageReceived(new RemoteMessage(bundle));
        return shadowOf(manager).getAllNotifications().get(0);
    }

    private static String text(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE) + "/" + notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void newTokenReplacesTheStoredOne() {
        service.onNewToken("first");
        service.onNewToken("second");
        assertEquals("second", prefs.getString("fcm_token", null));
    }

    @Test
    public void pushPostsNotificationThatOpensMainActivity() {
        Notification notification = push("title", "T42", "body", "Pump", "url", "https://p.test/42", "event_type", "assigned", "ticket_id", "42");
        assertEquals("T42/Pump " + MtctFirebaseMessagingService.GENERAL_CHANNEL, text(notification) + " " + notification.getChannelId());
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName() + " https://p.test/42 assigned 42", intent.getComponent().getClassName() + " "
                + intent.getStringExtra("url") + " " + intent.getStringExtra("event_type") + " " + intent.getStringExtra("ticket_id"));
        assertEquals("assigned https://p.test/42", prefs.getString("last_event_type", null) + " " + prefs.getString("last_notification_url", null));
        assertEquals(System.currentTimeMillis(), prefs.getLong("last_notification_at", 0), 60000);
    }

    @Test
    public void titleAndBodyFallBackToNotificationPayloadThenDefaults() {
        assertEquals("Data/Body", text(push("title", "Data", "gcm.n.e", "1", "gcm.n.title", "N", "gcm.n.body", "Body")));
        assertEquals("JMC MTCT/You have a new ticket update.", text(push("title", " ")));
    }

    @Test
    public void urgentPushesGoToTheEmergencyChannel() {
        String[][] urgent = {{"priority", "Critical"}, {"priority", "EMERGENCY"}, {"title", "Emergency leak"},
                {"gcm.n.e", "1", "gcm.n.title", "CRITICAL"}, {"event_type", "ticket_emergency"}};
        for (String[] keys : urgent) assertEquals(MtctFirebaseMessagingService.EMERGENCY_CHANNEL, push(keys).getChannelId());
        assertEquals(MtctFirebaseMessagingService.GENERAL_CHANNEL, push("priority", "high", "body", "emergency").getChannelId());
    }

    @Test
    public void createChannelsRegistersBothChannels() {
        MtctFirebaseMessagingService.createChannels(manager);
        assertEquals("MTCT Ticket Updates", manager.getNotificationChannel(MtctFirebaseMessagingService.GENERAL_CHANNEL).getName());
        assertEquals("MTCT Emergency Jobs", manager.getNotificationChannel(MtctFirebaseMessagingService.EMERGENCY_CHANNEL).getName());
    }

    @Test
    public void launchShowsThePortalAndItsPageStates() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                service.getPackageManager().getLaunchIntentForPackage(service.getPackageName())).setup().get();
        assertEquals(2, manager.getNotificationChannels().size());
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(webView);
        View progressBar = activity.findViewById(R.id.progressBar), offlineView = activity.findViewById(R.id.offlineView);
        SwipeRefreshLayout swipeRefresh = activity.findViewById(R.id.swipeRefresh);
        assertEquals(MainActivity.PORTAL_URL + " true", shadow.getLastLoadedUrl() + " " + webView.getSettings().getJavaScriptEnabled());

        WebViewClient client = shadow.getWebViewClient();
        client.onPageStarted(webView, MainActivity.PORTAL_URL, null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipeRefresh, "mListener").onRefresh();
        client.onPageFinished(webView, MainActivity.PORTAL_URL);
        assertEquals(View.GONE + " false 1", progressBar.getVisibility() + " " + swipeRefresh.isRefreshing() + " " + shadow.getReloadInvocations());
        client.onReceivedError(webView, (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> true), null);
        assertEquals(View.VISIBLE, offlineView.getVisibility());
        activity.findViewById(R.id.retryButton).performClick();
        assertEquals(View.GONE + " 2", offlineView.getVisibility() + " " + shadow.getReloadInvocations());
    }

    @Test
    public void notificationTapOpensItsUrlInANewAndARunningActivity() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                shadowOf(push("url", "https://p.test/7").contentIntent).getSavedIntent()).setup();
        ShadowWebView webView = shadowOf((WebView) controller.get().findViewById(R.id.webView));
        assertEquals("https://p.test/7", webView.getLastLoadedUrl());
        controller.newIntent(shadowOf(push("url", "https://p.test/8").contentIntent).getSavedIntent());
        assertEquals("https://p.test/8", webView.getLastLoadedUrl());
    }
}
