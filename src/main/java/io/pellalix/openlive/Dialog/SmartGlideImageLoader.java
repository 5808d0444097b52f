/*
 * Image loader for XPopup's image viewer that hands each uri straight to Glide for loading into
 * the given view, and supplies no file for any image.
 */
package io.pellalix.openlive.Dialog;

import android.content.Context;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.lxj.xpopup.interfaces.XPopupImageLoader;

import java.io.File;

public class SmartGlideImageLoader implements XPopupImageLoader {
    @Override public void loadImage(int position, @NonNull Object uri, @NonNull ImageView imageView) {
        // position is not used; Glide.with(imageView) ties the request to the view it loads into.
        Glide.with(imageView).load(uri).into(imageView);

    }
    @Override
    public File getImageFile(@NonNull Context context, @NonNull Object uri) {
        // Returns null for every uri, so this loader never provides a local file.
        return null;
    }
}
