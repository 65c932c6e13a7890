/*
 * Base for the viewer's overlay fragments: on attach it gets the host activity through the Picker
 * interface and keeps it as a MainActivity along with the context. closeFragment removes the
 * fragment at once and tells that activity the overlay is gone.
 */
package net.r401.ss2ch.viewer.fragment;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import net.r401.ss2ch.viewer.MainActivity;

public class BaseFragment extends Fragment {
    protected static final String TAG = BaseFragment.class.getSimpleName();

    protected MainActivity activity;
    protected Context context;

    /**
     * The host must implement Picker, or IllegalArgumentException is thrown, and getHostActivity
     * must return a MainActivity, or the cast fails.
     */
    private void attachHost(Activity context) {
        if (!(context instanceof Picker)) throw new IllegalArgumentException();
        this.activity = (MainActivity) ((Picker) context).getHostActivity();
    }

    @Override
    public void onAttach(@NonNull Activity context) {
        super.onAttach(context);
        attachHost(context);
        this.context = context;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        attachHost((Activity) context);
        this.context = context;
    }

    public void closeFragment() {
        getParentFragmentManager()
                .beginTransaction()
                .remove(this)
                .commitNowAllowingStateLoss();
        activity.onOverlayDismissed();
    }
}
