/*
 * Drives the page bridge through MainActivity, which these tests expect to expose the same
 * "mitazo" object. Each call takes the bridge from the WebView shadow and invokes exec by
 * reflection, as the page's JavaScript would. It then runs the UI thread and checks that
 * mitazoCallback was evaluated with the call's id. The tests then inspect the toasts and the
 * loading dialog fragment produced by the Toast plugin's actions.
 */
package com.lordatra.aartext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MitazoActivityTest.TextToastWithView.class)
public class MitazoActivityTest {
    private static final String PAGE = "http://127.0.0.1:1/index.html";

    /** On a device at this target, makeText gives the toast a view; Robolectric's does not. */
    @Implements(Toast.class)
    public static class TextToastWithView extends ShadowToast {
        /**
         * Calls Robolectric's own makeText and attaches a bare TextView, so getView() and
         * findViewById in the tests below have a view to work on.
         */
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            toast.setView(new TextView(context));
            return toast;
        }
    }

    private MainActivity activity;
    private WebView webView;

    @Before
    public void startPage() {
        // No server is started here; only the bridge and its plugin are checked.
        Contacts.checkUrl = "http://127.0.0.1:1/dataSystem/interface/httpClient/dataContent?type=getVersion";
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW).putExtra("url", PAGE)).setup().get();
        // Expects the WebView to be the first child of the content frame.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls the Toast plugin as the page would and checks that the page's callback ran. */
    private void call(String action, String argsJson, String callbackId) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("mitazo");
        Method exec = bridge.getClass().getMethod("exec", String.class, String.class, String.class,
                String.class);
        // The bridge's class is anonymous and not public, so even its public method needs
        // setAccessible before invoke.
        exec.setAccessible(true);
        exec.invoke(bridge, "Toast", action, argsJson, callbackId);
        // exec only posts to the UI thread; idling runs the plugin call before the callback is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("mitazoCallback(\"" + callbackId + "\")",
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void loadsTheUrlExtra() {
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void toastsByTypeAndPictureToastShownThenCancelled() throws Exception {
        // Arguments are the text and a type. Type 1 is expected to give a short toast and type 0 a
        // long one, both with the toast_bg background.
        call("showToast", "[\"hello\",1]", "t1");
        Toast toast = ShadowToast.getLatestToast();
        assertEquals(Toast.LENGTH_SHORT, toast.getDuration());
        assertEquals("hello", ((TextView) toast.getView().findViewById(R.id.message)).getText().toString());
        assertEquals(R.drawable.toast_bg, shadowOf(toast.getView().getBackground()).getCreatedFromResId());

        call("showToast", "[\"later\",0]", "t0");
        toast = ShadowToast.getLatestToast();
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        assertEquals("later", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.toast_bg, shadowOf(toast.getView().getBackground()).getCreatedFromResId());

        // showPicToast is expected to centre a short toast with its text in toast_textview, and
        // cancelPicToast to cancel that same toast.
        call("showPicToast", "[\"pic\"]", "p1");
        toast = ShadowToast.getLatestToast();
        assertEquals(Gravity.CENTER, toast.getGravity());
        assertEquals(Toast.LENGTH_SHORT, toast.getDuration());
        assertEquals("pic", ((TextView) toast.getView().findViewById(R.id.toast_textview)).getText().toString());
        call("cancelPicToast", "[]", "p2");
        assertTrue(shadowOf(toast).isCancelled());
    }

    @Test
    public void showLoadingShowsTheDialogUnderCordovaAndDisLoadingDismissesIt() throws Exception {
        call("showLoading", "[]", "l1");
        // The loading dialog is expected under the fragment tag "cordova".
        DialogFragment loading = (DialogFragment) activity.getFragmentManager().findFragmentByTag("cordova");
        assertTrue(loading.getDialog().isShowing());

        call("disLoading", "[]", "l2");
        // Fragment removal is committed asynchronously, so pending transactions run before the tag
        // is looked up again.
        activity.getFragmentManager().executePendingTransactions();
        assertNull(activity.getFragmentManager().findFragmentByTag("cordova"));
        // After dismissal the dialog may be gone or merely hidden; either passes.
        assertFalse(loading.getDialog() != null && loading.getDialog().isShowing());
    }
}
