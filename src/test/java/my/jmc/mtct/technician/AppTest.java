package my.jmc.mtct.technician;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final MtctFirebaseMessagingService service = Robolectric.setupService(MtctFirebaseMessagingService.class);
    private final NotificationManager manager = service.getSystemService(NotificationManager.class);
    private final android.content.SharedPreferences prefs = service.getSharedPreferences("mtct", 0);

    private Notification push(String... keysAndValues) {
        var bundle = new Bundle();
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
        var notification = push("title", "T", "body", "B", "url", "u", "event_type", "e", "ticket_id", "42");
        var intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("T/B mtct_general .MainActivity u e 42", text(notification) + " " + notification.getChannelId() + " "
                + intent.getComponent().getShortClassName() + " " + intent.getStringExtra("url") + " "
                + intent.getStringExtra("event_type") + " " + intent.getStringExtra("ticket_id"));
        assertEquals("e u", prefs.getString("last_event_type", null) + " " + prefs.getString("last_notification_url", null));
        assertEquals(System.currentTimeMillis(), prefs.getLong("last_notification_at", 0), 60000);
    }

    @Test
    public void titleBodyAndChannelFollowTheRules() {
        assertEquals("D/N", text(push("title", "D", "gcm.n.e", "1", "gcm.n.title", "X", "gcm.n.body", "N")));
        assertEquals("JMC MTCT/You have a new ticket update.", text(push("title", " ")));
        String[][] urgent = {{"priority", "Critical"}, {"priority", "EMERGENCY"}, {"title", "Emergency leak"},
                {"gcm.n.e", "1", "gcm.n.title", "CRITICAL"}, {"event_type", "ticket_emergency"}};
        for (String[] keys : urgent) assertEquals("mtct_emergency", push(keys).getChannelId());
        assertEquals("mtct_general", push("priority", "high", "body", "emergency").getChannelId());
    }

    @Test
    public void launchCreatesChannelsAndShowsThePortalAndItsPageStates() {
        var activity = Robolectric.buildActivity(MainActivity.class,
                service.getPackageManager().getLaunchIntentForPackage(service.getPackageName())).setup().get();
        assertEquals("MTCT Ticket Updates/MTCT Emergency Jobs", manager.getNotificationChannel("mtct_general").getName()
                + "/" + manager.getNotificationChannel("mtct_emergency").getName());
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        WebView webView = activity.findViewById(R.id.webView);
        var shadow = shadowOf(webView);
        assertEquals(MainActivity.PORTAL_URL + " true", shadow.getLastLoadedUrl() + " " + webView.getSettings().getJavaScriptEnabled());

        var progressBar = activity.findViewById(R.id.progressBar);
        var offlineView = activity.findViewById(R.id.offlineView);
        SwipeRefreshLayout swipeRefresh = activity.findViewById(R.id.swipeRefresh);
        var client = shadow.getWebViewClient();
        client.onPageStarted(webView, "u", null);
        assertEquals(true, progressBar.isShown());
        swipeRefresh.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipeRefresh, "mListener").onRefresh();
        client.onPageFinished(webView, "u");
        assertEquals("false false 1", progressBar.isShown() + " " + swipeRefresh.isRefreshing() + " " + shadow.getReloadInvocations());
        client.onReceivedError(webView, (WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> true), null);
        assertEquals(true, offlineView.isShown());
        activity.findViewById(R.id.retryButton).performClick();
        assertEquals("false 2", offlineView.isShown() + " " + shadow.getReloadInvocations());
    }

    @Test
    public void notificationTapOpensItsUrlInANewAndARunningActivity() {
        var controller = Robolectric.buildActivity(MainActivity.class, shadowOf(push("url", "u7").contentIntent).getSavedIntent()).setup();
        var webView = shadowOf((WebView) controller.get().findViewById(R.id.webView));
        assertEquals("u7", webView.getLastLoadedUrl());
        controller.newIntent(shadowOf(push("url", "u8").contentIntent).getSavedIntent());
        assertEquals("u8", webView.getLastLoadedUrl());
    }
}
