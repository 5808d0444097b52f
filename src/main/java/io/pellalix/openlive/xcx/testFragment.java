/*
 * Inflates fragment_test and returns it without attaching it. There is no state, listener or data
 * loading, so the screen shows only what the layout defines.
 */
package io.pellalix.openlive.xcx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import io.pellalix.openlive.R;

public class testFragment  extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_test, container, false);
        return root;
    }
}
