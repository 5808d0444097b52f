/*
 * Fills two text fields with the app id and access token saved in the "video" preferences. When
 * the button is clicked, the activity reads both values from the preferences again, not from the
 * fields, and asks the worker to create the RTC engine. If that succeeds, it starts MainActivity
 * 50 ms later on the main thread. An empty app id or a failed engine creation shows a popup and
 * stays on this screen.
 */
package io.pellalix.openlive.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;

import io.pellalix.openlive.R;
import io.pellalix.openlive.xcx.IndexActivity;

public class EntryActivity extends BaseActivity {

    private static final String TAG = "joinChannel";


    private boolean mRightsPermissed = false;

    private Button mBtnEntry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry);

        SharedPreferences sharedPreferences=getSharedPreferences("video", MODE_PRIVATE);
        String privateAppId = sharedPreferences.getString("privateAppId", "");
        String agoraAccessToken = sharedPreferences.getString("agoraAccessToken", "");

        EditText etAppId = findViewById(R.id.et_app_id);
        EditText etToken = findViewById(R.id.et_token);
        etAppId.setText(privateAppId);
        etToken.setText(agoraAccessToken);

        mBtnEntry = findViewById(R.id.button_entry);
        mBtnEntry.setOnClickListener(v -> onBtnEntry());
    }

    @Override
    public void workThreadPermissed() {
        mRightsPermissed = true;
    }

    @Override
    protected void deInitUIandEvent() {

    }

    @Override
    protected void initUIandEvent() {

    }

    @Override
    public void workThreadInited() {

    }

    public void onBtnEntry() {


        // The preferences are read through IndexActivity's static context, but the file name
        // "video" is the same as in onCreate, so the values match.
        SharedPreferences sharedPreferences = IndexActivity.getAppContext().getSharedPreferences("video", MODE_PRIVATE);
        String token = sharedPreferences.getString("agoraAccessToken", "");
        String appId = sharedPreferences.getString("privateAppId", "");
        // Only the app id is required. An empty token is passed on as "".
        if (TextUtils.isEmpty(appId)) {
            popupMessage("appId cannot is empty, please input appId!");
            return;
        }

        // A false result from createEngine stops here, and MainActivity is not started.
        if (!worker().createEngine(appId, token == null ? "" : token)) {
            popupMessage("Fail to create RTC engine, please check appId or token!");
            return;
        }

        Log.d("lzx","创建成功");

        // The start is posted to the main looper 50 ms later and runs after this method returns.
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> startActivity(new Intent(EntryActivity.this, MainActivity.class)),
                50
        );
    }
}
