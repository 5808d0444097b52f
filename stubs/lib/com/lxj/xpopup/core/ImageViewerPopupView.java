// Stand-in for the unserved XPopup library: a full-screen popup showing one image through the given
// loader; a tap closes it.
package com.lxj.xpopup.core;

import android.content.Context;
import android.widget.ImageView;

import com.lxj.xpopup.interfaces.XPopupImageLoader;

public class ImageViewerPopupView extends BasePopupView {
    public Object url;
    public XPopupImageLoader loader;

    public ImageViewerPopupView(Context context) {
        super(context);
        width = height = LayoutParams.MATCH_PARENT;
        setOnClickListener(v -> dismiss());
    }

    @Override
    protected void onCreate() {
        if (loader != null) {
            ImageView imageView = new ImageView(getContext());
            addView(imageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            loader.loadImage(0, url, imageView);
        }
    }
}
