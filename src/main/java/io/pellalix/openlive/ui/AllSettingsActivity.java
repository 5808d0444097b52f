/*
 * Shows the all_settings layout and sends clicks to one of three settings screens, chosen by the
 * id of the clicked view.
 */
package io.pellalix.openlive.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import io.pellalix.openlive.R;

public class AllSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.all_settings);
    }

    /**
     * Takes the clicked View as an onClick handler does. Each of the three known ids starts its
     * own activity, and any other id is ignored.
     */
    public void forwardSettings(View v) {
        switch (v.getId()) {
            case R.id.video_encoder_setting:
                startActivity(new Intent(AllSettingsActivity.this, SettingsActivity.class));
                break;
            case R.id.local_video_sink_type:
                startActivity(new Intent(AllSettingsActivity.this, VideoSinkTypeSettingsActivity.class));
                break;
            case R.id.local_video_source_type:
                startActivity(new Intent(AllSettingsActivity.this, VideoSourceTypeSettingsActivity.class));
                break;
            default:
                break;
        }
    }
}
