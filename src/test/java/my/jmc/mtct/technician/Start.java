/* Starts the app under Robolectric and prints what its screen shows (see README.md). */
package my.jmc.mtct.technician;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void show() {
        var app = RuntimeEnvironment.getApplication();
        String url = System.getProperty("url");
        Intent intent = url == null ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(app, MainActivity.class).putExtra("url", url);
        var activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        System.out.println("url: " + shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        for (int id : new int[]{R.id.webView, R.id.progressBar, R.id.offlineView})
            System.out.println(activity.getResources().getResourceEntryName(id) + " visible: " + activity.findViewById(id).isShown());
    }
}
