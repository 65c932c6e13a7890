/*
 * Gives BaseFragment the activity that hosts it when it attaches.
 */
package net.r401.ss2ch.viewer.fragment;

import android.app.Activity;

public interface Picker {
    Activity getHostActivity();
}
