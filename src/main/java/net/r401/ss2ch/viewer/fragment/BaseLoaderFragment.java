/*
 * Shows loading progress and status messages for a fragment, driven by integer codes from a local
 * broadcast. The receiver registered in onActivityCreated sends codes above 105 to showStatus and
 * the rest to updateProgress, and onDestroyView unregisters it. updateProgress only moves the
 * progress bar forward, in steps or by animation. showStatus ends the progress, picks a title and
 * HTML description by code, and hides the browser and reload buttons, which setBrowserButton and
 * setReloadButton can show again. Subclasses set layoutId and the default messages before the
 * lifecycle callbacks use them.
 */
package net.r401.ss2ch.viewer.fragment;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import net.r401.android.common.LocalBroadCast;
import net.r401.android.common.Logger;
import net.r401.android.common.Util;
import net.r401.android.view.TextButton;
import net.r401.ss2ch.viewer.R;

public class BaseLoaderFragment extends BaseFragment {

    protected static final String loaderTag = BaseLoaderFragment.class.getSimpleName();

    /**
     * Layout inflated in onCreateView; it must contain every view id looked up there.
     */
    protected int layoutId = R.layout.fragment_index;
    /**
     * Used by showStatus: the description for codes 0, -99 and -100, and the title for -99 and
     * -100.
     */
    protected String defaultTitle = "";
    protected String defaultMessage = "";
    /**
     * True only after showStatus(-100), and it lets taps on the description toggle its text.
     */
    protected boolean retryable = false;

    protected ProgressBar progressBar;
    protected LinearLayout messageView;
    protected TextView titleView;
    protected TextView descriptionView;
    protected TextButton browserButton;
    protected TextButton reloadButton;

    protected LocalBroadCast broadcast;

    /**
     * Says which of the two description texts is showing; it is reset to false for each new view.
     */
    private boolean markToggled;

    /**
     * Treats an img src in the description HTML as a drawable resource name in this package. An
     * unknown name or a null drawable gives a transparent placeholder, and a found image gets
     * bounds at its intrinsic size so Html can lay it out.
     */
    private Drawable loadImage(String source) {
        int id = getResources().getIdentifier(source, "drawable", context.getPackageName());
        if (id == 0) {
            return new ColorDrawable(Color.TRANSPARENT);
        }

        Drawable img = ResourcesCompat.getDrawable(getResources(), id, null);

        if (img != null) {
            img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
            return img;
        } else {
            return new ColorDrawable(Color.TRANSPARENT);
        }
    }

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0, which restarts loading. Codes above 105, such as 404 or
            // 1000, become a status; 0 to 105 and negative codes go to updateProgress.
            int msg = intent.getIntExtra("LB_STATUS", 0);
            Logger.info(loaderTag, "ReceiveMessage: " + msg);
            if (msg > 105)
                showStatus(msg);
            else
                updateProgress(msg);
        }
    };

    private void animateProgress(int targetPosition) {
        // Animates from the bar's current progress to the target, slowing toward the end.
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", targetPosition);
        animation.setDuration(500); // 0.5 second
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }

    View.OnClickListener descriptionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The first tap after a retryable status shows the longer text, the next shows the
            // shorter one, and the taps keep alternating.
            if (!retryable) return;

            String message = markToggled
                    ? getString(R.string.mess_title_no_item_mark_desc)
                    : getString(R.string.mess_title_no_item_mark_desc_more);

            setDescriptionHtml(message);

            markToggled = !markToggled;
        }
    };

    private void openBrowser(String url, View v) {
        activity.openUrl(url);
    }

    private void reload(View v) {
        activity.reloadCurrentView();
    }

    private void setProgressAnimated(int progress) {
        // When attached, the animation runs on the UI thread; when detached, the bar jumps
        // straight to the value.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> animateProgress(progress));
        } else {
            progressBar.setProgress(progress);
        }
    }

    private void setDescriptionHtml(String html) {
        // Nougat and later take a flags argument, where 0 is legacy mode; both paths resolve img
        // tags through imageGetter.
        if (Util.isAtLeastNougat()) {
            descriptionView.setText(
                    Html.fromHtml(html, 0, imageGetter, null)
            );
        } else {
            //noinspection deprecation
            descriptionView.setText(
                    Html.fromHtml(html, imageGetter, null)
            );
        }
    }

    private final Html.ImageGetter imageGetter = this::loadImage;

    protected void showStatus(int status) {
        String title;
        String desc;

        // Every status ends the progress display and clears retryable, so only -100 leaves the
        // description tappable.
        finishProgress();
        retryable = false;

        switch (status) {
            case 0:
                title = getString(R.string.mess_title_no_item_http);
                desc = defaultMessage;
                break;
            case -99:
                title = defaultTitle;
                desc = defaultMessage;
                break;
            // For example, 404 gives the 404 message followed by STATUS CODE: 404, while 500 and
            // 503 share one message and append their own code.
            case 404:
                title = getString(R.string.mess_title_error);
                desc = getString(R.string.mess_http_404) + " STATUS CODE: " + status;
                break;
            case 500:
            case 503:
                title = getString(R.string.mess_title_error);
                desc = getString(R.string.mess_http_500) + " STATUS CODE: " + status;
                break;
            case 504:
                title = getString(R.string.mess_data_zero);
                desc = getString(R.string.mess_net_error);
                break;
            case 999:
                title = getString(R.string.mess_title_error);
                desc = getString(R.string.mess_data_zero);
                break;
            case 1000:
                title = getString(R.string.mess_title_error);
                desc = getString(R.string.mess_timeout);
                break;
            case -100:
                title = defaultTitle;
                desc = defaultMessage;
                retryable = true;
                break;
            // Any other code shows a fixed message with the code appended.
            default:
                title = "Error";
                desc = "予期しないエラーが起きました。 STATUS CODE: " + status;
                break;
        }

        titleView.setText(title);
        setDescriptionHtml(desc);
        messageView.setVisibility(View.VISIBLE);
        // Both buttons are hidden on every status, so setBrowserButton or setReloadButton must be
        // called after this to show one.
        if (browserButton != null) browserButton.setVisibility(View.GONE);
        if (reloadButton != null) reloadButton.setVisibility(View.GONE);
    }

    public void startLoading() {
        // Code 0 hides the message, shows the bar and puts it at 5.
        updateProgress(0);
    }

    protected void finishProgress() {
        progressBar.setProgress(100);
        progressBar.setVisibility(View.GONE);
    }

    protected void updateProgress(int status) {
        // Does nothing until onCreateView has found the views.
        if (messageView != null && progressBar != null) {
            switch (status) {
                case 0:
                    messageView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(5);
                    break;
                case 105:
                    // Steps of 5 stop once the bar reaches 85; the check comes before adding, so a
                    // bar at 84 still goes to 89.
                    if (progressBar.getProgress() >= 85) break;
                    progressBar.setProgress(progressBar.getProgress() + 5);
                    break;
                case 100:
                // Code 1000 only ends the progress here; from the receiver it reaches showStatus
                // instead, since it exceeds 105.
                case 1000:
                    finishProgress();
                    break;
                case 101:
                    // A slow step of 1, held at 85 like code 105.
                    if (progressBar.getProgress() >= 85) break;
                    progressBar.setProgress(progressBar.getProgress() + 1);
                    break;
                default:
                    // Other codes are targets that only move the bar forward: with the bar at 40,
                    // code 30 is ignored and code 60 animates to 60.
                    if (progressBar.getProgress() < status)
                        setProgressAnimated(status);
                    break;
            }
        }
    }

    protected void setDefaultMessages(String title, String description) {
        defaultTitle = title;
        defaultMessage = description;
    }

    public void setBrowserButton(String url) {
        // Only URLs containing http get a button; browserButton must already be set by
        // onCreateView.
        if (!url.contains("http")) return;
        browserButton.setOnClickListener(v -> openBrowser(url, v));
        browserButton.setVisibility(View.VISIBLE);
    }

    public void setReloadButton() {
        reloadButton.setOnClickListener(v -> reload(v));
        reloadButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.info(loaderTag, "onActivityCreated");
        // Pairs with the unregister in onDestroyView, so status codes only arrive between these
        // callbacks.
        broadcast = new LocalBroadCast(getActivity());
        broadcast.registerReceiver(statusReceiver);
        // Sets the title shown for -99 and -100 and an empty description; a later
        // setDefaultMessages call replaces both.
        setDefaultMessages(getString(R.string.mess_title_no_item_http), "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutId, container, false);
        progressBar = view.findViewById(R.id.progress);
        messageView = view.findViewById(R.id.message_view);
        titleView = view.findViewById(R.id.message_title);
        descriptionView = view.findViewById(R.id.message_description);
        descriptionView.setOnClickListener(descriptionClickListener);
        browserButton = view.findViewById(R.id.browser_button);
        reloadButton = view.findViewById(R.id.reload_button);
        markToggled = false;
        return view;
    }

    @Override
    public void onDestroyView() {
        broadcast.unregisterReceiver(statusReceiver);
        super.onDestroyView();
    }
}
