/*
 * Checks that TestActivity trims the typed URL, opens MainActivity with it in the url extra and
 * stores it, so a second TestActivity shows the same text in its box.
 */
package com.lordatra.aartext;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    @Test
    public void savesTrimmedUrlAndOpensMainActivityWithIt() {
        TestActivity activity = Robolectric.setupActivity(TestActivity.class);
        ((EditText) activity.findViewById(R.id.test_edit)).setText("  http://127.0.0.1/page  ");
        activity.findViewById(R.id.test_comfirm).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://127.0.0.1/page", next.getStringExtra("url"));
        // A fresh activity shows the saved value, which proves it was stored and not only passed
        // on.
        EditText again = Robolectric.setupActivity(TestActivity.class).findViewById(R.id.test_edit);
        assertEquals("http://127.0.0.1/page", again.getText().toString());
    }
}
