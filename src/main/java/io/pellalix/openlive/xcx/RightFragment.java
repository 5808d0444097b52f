/*
 * A fragment with no state or behavior of its own, whose view is just the inflated right_fragment
 * layout, not attached to the container.
 */
package io.pellalix.openlive.xcx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import io.pellalix.openlive.R;

public class RightFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 返回对应的布局文件
        return inflater.inflate(R.layout.right_fragment, container, false);
    }
}
