/*
 * Inflates the left_fragment layout as this fragment's view, without attaching it to the
 * container; the fragment keeps no state of its own.
 */
package io.pellalix.openlive.xcx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import io.pellalix.openlive.R;

public class LeftFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.left_fragment, container, false);
    }
}
