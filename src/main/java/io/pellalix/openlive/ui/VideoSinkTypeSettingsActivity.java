/*
 * Lets the user pick one of two remote-video modes through SettingsActivity.showChoices, saved
 * under KEY_VIDEO_SINK_TYPE with index 0 as the default.
 */
package io.pellalix.openlive.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 远端视频：0 显示在界面上，1 保存为编码帧文件
 */
public class VideoSinkTypeSettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsActivity.showChoices(this, SettingsActivity.KEY_VIDEO_SINK_TYPE, 0, "显示远端视频", "保存远端编码帧");
    }
}
