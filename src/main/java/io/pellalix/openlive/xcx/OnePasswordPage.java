/*
 * Shows a one-time password passed in the "password" extra, with a validity window from now to ten
 * minutes later. Both the back icon and the back button open IndexActivity and close this page.
 * The copy button puts the password on the clipboard. setTop pads the layout by the status-bar
 * height so the content sits below the status bar.
 */
package io.pellalix.openlive.xcx;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import io.pellalix.openlive.R;
import io.pellalix.openlive.ui.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class OnePasswordPage extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.one_password_page);

        Intent intent = getIntent();
        // A missing extra gives null, which is then shown as empty text and copied as is.
        String password = intent.getStringExtra("password");

        setCurTime();
        TextView one_password = findViewById(R.id.one_password_text);
        one_password.setText(password);

        ImageView imageView = findViewById(R.id.back_index);
        Button button = findViewById(R.id.back_index_btn);

        // Must run after setContentView, since it looks up the root layout by id.
        setTop();
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OnePasswordPage.this,IndexActivity.class);
                startActivity(intent);
                finish();
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OnePasswordPage.this,IndexActivity.class);
                startActivity(intent);
                finish();
            }
        });

        Button copyPasswordButton = findViewById(R.id.copy_password);
        // The clip label is the fixed text "label", and only the password text is stored.
        copyPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label",password);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getApplicationContext(),"密码已复制",Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Formats the current time and the time ten minutes later. For example, a start of 23:55 gives
     * an end of 00:05, and Calendar.add carries the change into the month and day fields.
     */
    public void setCurTime(){
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日 HH:mm");
        String startTime = dateFormat.format(calendar.getTime());
        calendar.add(Calendar.MINUTE,10);
        String endTime = dateFormat.format(calendar.getTime());
        TextView onePasswordTime = findViewById(R.id.one_password_time);
        onePasswordTime.setText(startTime + " ~ " + endTime);
    }

    public void setTop(){
        // The padding is applied only from API 19 upward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View layout = findViewById(R.id.one_password_page_id);
            layout.setPadding(0,getStatusBarHeight(),0,0);
        }
    }

    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's "status_bar_height" dimension; if it is not found, the id is 0
        // and the method returns 0, which means no padding.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * This page needs no setup or teardown from the base-class hooks, so both are left empty.
     */
    @Override
    protected void initUIandEvent() {

    }

    @Override
    protected void deInitUIandEvent() {

    }
}
