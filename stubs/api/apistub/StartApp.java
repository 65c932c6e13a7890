package apistub;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.r401.ss2ch.viewer.MainActivity;
import net.r401.ss2ch.viewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start: Robolectric is the app's host here. This starts the API stand-in, starts
 * MainActivity pointed at it, lets the loads finish (closing the first-start message as a user
 * would) and prints what the screen then shows. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ApiServer api = ApiServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View ok = activity.findViewById(R.id.ok);
        if (ok != null) {
            ok.performClick();
        }
        ListView list = null;
        // Waits at most 500 rounds of about 20 ms each, roughly ten seconds, for the list to get
        // an adapter; if none arrives, no rows are printed below.
        for (int i = 0; i < 500 && (list == null || list.getAdapter() == null); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            list = activity.findViewById(R.id.list);
        }
        System.out.println("tab:   " + ((TextView) activity.findViewById(R.id.textViewSpinner)).getText());
        System.out.println("title: " + ((TextView) activity.findViewById(R.id.list_title)).getText());
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof net.r401.ss2ch.viewer.data.model.Item) {
                net.r401.ss2ch.viewer.data.model.Item item = (net.r401.ss2ch.viewer.data.model.Item) row;
                System.out.println("row:   " + item.title + " / " + item.style.info.replace('\n', ' '));
            }
        }
        api.stop();
    }
}
