/*
 * Lets the user enter a URL, prefilled with the last value saved in "test_pref". Confirming trims
 * the text, commits it under "url" and starts MainActivity with the same text as the "url" extra.
 */
package com.lordatra.aartext;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class TestActivity extends Activity {
    private EditText test_edit;
    private Button test_comfirm;
    private SharedPreferences mPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_activity);
        mPref = getSharedPreferences("test_pref", MODE_PRIVATE);
        test_edit = (EditText) findViewById(R.id.test_edit);
        test_comfirm = (Button) findViewById(R.id.test_comfirm);
        // Prefills only when a URL was saved before, so the field starts empty on first launch.
        if (null != mPref.getString("url", null)) {
            test_edit.setText(mPref.getString("url", null));
        }
        test_comfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String result = test_edit.getText().toString().trim();
                // commit writes synchronously, so the value is stored before MainActivity starts.
                mPref.edit().putString("url", result).commit();
                Intent intent = new Intent(TestActivity.this, MainActivity.class);
                intent.putExtra("url", result);
                startActivity(intent);
            }
        });
    }
}
