/*
 * Image viewer popup built on R.layout.custom_image_viewer_popup. setCustomImage looks up
 * customImageView in the popup's views on each call and sets a drawable resource on it.
 */
package io.pellalix.openlive.Dialog;

import android.content.Context;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.lxj.xpopup.core.ImageViewerPopupView;

import io.pellalix.openlive.R;

public class CustomImageViewerPopup extends ImageViewerPopupView {

    public CustomImageViewerPopup(@NonNull Context context) {
        super(context);
    }

    public void setCustomImage(int imageRes) {
        ImageView imageView = findViewById(R.id.customImageView);
        imageView.setImageResource(imageRes);
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.custom_image_viewer_popup;
    }
}
