/*
 * Robolectric does not follow startActivity, so start() takes the intent the app recorded, loads
 * the class it names and runs that activity itself. The launcher is found through the package
 * manager's launch intent for this package. Contacts.checkUrl is set first so the version check
 * goes to the given address. Nothing is asserted: the only output is printed lines.
 */
package com.lordatra.aartext;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start under Robolectric, its host here (not run by mvn test):
 * mvn -q test -Dtest=Launch -Durl=http://... [-Dcheck.url=...]
 * It starts the launcher activity as Android would, types the URL and taps the button, starts
 * the activity the app asked for and runs it for a few seconds, printing what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() drives the activity through create, start and resume to visible, and passing the
        // intent to buildActivity lets extras such as url reach it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        // Set before any activity is built; the default address is port 8080 on this machine.
        Contacts.checkUrl = System.getProperty("check.url",
                "http://127.0.0.1:8080/dataSystem/interface/httpClient/dataContent?type=getVersion");
        String url = System.getProperty("url");
        android.content.Context app = RuntimeEnvironment.getApplication();
        Activity entry = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        EditText box = entry.findViewById(R.id.test_edit);
        System.out.println("[" + entry.getLocalClassName() + "] URL box: " + box.getText());
        // Without -Durl, only the launcher's URL box is printed.
        if (url == null) {
            return;
        }
        box.setText(url);
        entry.findViewById(R.id.test_comfirm).performClick();
        Activity page = start(shadowOf(entry).getNextStartedActivity());
        // 150 rounds of 20 ms, about 3 s, let the network answer arrive on its own thread; each
        // idle then runs whatever UI work that answer posted.
        for (int i = 0; i < 150; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Expects the WebView to be the first child of the content frame.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("[" + page.getLocalClassName() + "] page loaded: " + shadowOf(web).getLastLoadedUrl());
        // Only the most recent alert dialog is printed, and only while it is still showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[dialog] " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
    }
}
