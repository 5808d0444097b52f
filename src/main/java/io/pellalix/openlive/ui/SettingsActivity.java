/*
 * Offers the four encoder sizes as "widthxheight" labels through showChoices. That shared helper
 * fills the settings_choice radio group, checks the saved index and saves each new choice as the
 * button's position in the group.
 */
package io.pellalix.openlive.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import io.agora.rtc2.video.VideoEncoderConfiguration;
import io.pellalix.openlive.R;

/**
 * 视频编码尺寸设置。三个视频设置界面都用这里的单选列表，选中的序号存在默认 SharedPreferences 里，
 * 由 MainActivity 读取。
 */
public class SettingsActivity extends AppCompatActivity {
    static final String KEY_VIDEO_DIMENSION = "video_dimension";
    static final String KEY_VIDEO_SINK_TYPE = "video_sink_type";
    static final String KEY_VIDEO_SOURCE_TYPE = "video_source_type";

    /**
     * The saved value is a position in this array, so reordering or inserting sizes changes what
     * earlier choices mean.
     */
    static final VideoEncoderConfiguration.VideoDimensions[] DIMENSIONS = {
            VideoEncoderConfiguration.VD_320x240, VideoEncoderConfiguration.VD_640x360,
            VideoEncoderConfiguration.VD_640x480, VideoEncoderConfiguration.VD_1280x720};
    /**
     * Index 1, VD_640x360, is used when nothing is saved yet.
     */
    static final int DEFAULT_DIMENSION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] labels = new String[DIMENSIONS.length];
        for (int i = 0; i < labels.length; i++) {
            // For VD_640x360 this gives "640x360".
            labels[i] = DIMENSIONS[i].width + "x" + DIMENSIONS[i].height;
        }
        showChoices(this, KEY_VIDEO_DIMENSION, DEFAULT_DIMENSION, labels);
    }

    /**
     * Shows one radio button per label with the stored one checked, and stores the index of the
     * one the user checks under key.
     */
    static void showChoices(Activity activity, String key, int defaultIndex, String... labels) {
        activity.setContentView(R.layout.settings_choice);
        RadioGroup group = activity.findViewById(R.id.settings_choice);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        for (String label : labels) {
            RadioButton button = new RadioButton(activity);
            button.setText(label);
            group.addView(button);
        }
        ((RadioButton) group.getChildAt(pref.getInt(key, defaultIndex))).setChecked(true);
        // The listener is set after the initial check, so restoring the saved choice writes
        // nothing back; indexOfChild turns the generated button id into its position.
        group.setOnCheckedChangeListener((g, checkedId) ->
                pref.edit().putInt(key, g.indexOfChild(g.findViewById(checkedId))).apply());
    }
}
