/*
 * Starts the app under Robolectric, its host here, as the launcher does or, given -Durl=..., as a
 * notification tap does, and prints what the screen shows: mvn -q test -Dtest=Start [-Durl=...]
 */
package my.jmc.mtct.technician;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void show() {
        Context app = RuntimeEnvironment.getApplication();
        String url = System.getProperty("url");
        Intent intent = url == null ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(app, MainActivity.class).putExtra("url", url);
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        System.out.println("url: " + shadowOf(activity.<android.webkit.WebView>findViewById(R.id.webView)).getLastLoadedUrl());
        for (int id : new int[]{R.id.webView, R.id.progressBar, R.id.offlineView})
            System.out.println(activity.getResources().getResourceEntryName(id) + " visible: " + activity.findViewById(id).isShown());
    }
}
