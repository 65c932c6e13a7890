package net.r401.ss2ch.viewer.fragment.article;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;

import net.r401.android.common.Logger;
import net.r401.ss2ch.viewer.R;
import net.r401.ss2ch.viewer.UserConfig;
import net.r401.ss2ch.viewer.UserConfigParam;
import net.r401.ss2ch.viewer.fragment.BaseFragment;

/**
 * Overlay panel for picking the article view mode (0..2) and for scrolling the article with a seek
 * bar.
 */
public class ModeSettingFragment extends BaseFragment {

  public static final String TAG = ModeSettingFragment.class.getSimpleName();

  private UserConfig userConfig;
  private RadioGroup viewModeGroup;
  private RadioButton mode0Button;
  private RadioButton mode1Button;
  private RadioButton mode2Button;
  private SeekBar scrollSeekBar;
  private int viewMode;
  private float scrollPosition;

  /**
   * save changed view mode. and re-start activity to reflect new mode.
   *
   * @param group  radio group
   * @param itemId new selected item
   */
  private void onViewModeChanged(RadioGroup group, int itemId) {
    Logger.info(TAG, "RADIO " + itemId);
    // An unknown id leaves viewMode unchanged, yet it is still saved and the view is still
    // recreated.
    switch (itemId) {
      case R.id.view_mode0:
        viewMode = 0;
        break;
      case R.id.view_mode1:
        viewMode = 1;
        break;
      case R.id.view_mode2:
        viewMode = 2;
        break;
    }
    // Saved before recreateView so the recreated view reads the new mode.
    userConfig.putInt(UserConfigParam.SP1_VIEW_MODE, viewMode);

    // recreate system to reflect new mode
    activity.recreateView();
    // Closed after the recreate request, so this menu does not stay open over the new view.
    activity.closeSettingMenu();
  }

  /**
   * close fragment when outer
   *
   * @param v View of clicked element
   */
  private void closeFragment(View v) {
    Logger.info(TAG, "close : outer fragment");
    // Closes only this fragment, unlike FontSettingFragment, which asks the activity to close the
    // settings menu.
    closeFragment();
  }

  /**
   * create fragment class which can be initialized by Bundle argument
   *
   * @param scrollPosition Vertical Position of Scroll View
   * @return instance of this fragment
   */
  public static ModeSettingFragment newInstance(float scrollPosition) {
    ModeSettingFragment fragment = new ModeSettingFragment();
    Bundle args = new Bundle();
    // The key "y" must match the read in onActivityCreated.
    args.putFloat("y", scrollPosition);
    fragment.setArguments(args);
    return fragment;
  }

  @SuppressLint("NonConstantResourceId")
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    Logger.info(TAG, "onActivityCreated");

    // get scroll position
    Bundle args = getArguments();
    if (args != null) {
      // Without arguments, or without "y", the position stays 0.
      scrollPosition = args.getFloat("y", 0.0f);
    }

    // view mode
    userConfig = new UserConfig(context);
    viewMode = userConfig.getInt(UserConfigParam.SP1_VIEW_MODE, 1);
    // Any saved mode other than 1 or 2 checks the mode 0 button.
    RadioButton activeButton = mode0Button;
    switch (viewMode) {
      case 1:
        activeButton = mode1Button;
        break;
      case 2:
        activeButton = mode2Button;
        break;
    }
    // Checked before the listener is attached, so the initial check does not trigger
    // onViewModeChanged and recreate the activity.
    activeButton.setChecked(true);
    viewModeGroup.setOnCheckedChangeListener(this::onViewModeChanged);

    // scroll seek bar
    scrollSeekBar.setMax(100);
    // Set before the listener is attached, so this initial value does not scroll the article.
    scrollSeekBar.setProgress((int) scrollPosition);
    scrollSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      int scrollProgress;

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        scrollProgress = progress;

        // do ViewScroll during tracking
        activity.scrollArticle(scrollProgress);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        // do nothing
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // The last progress from tracking becomes the stored position. The article is then
        // scrolled to it once more.
        scrollPosition = scrollProgress;

        // scroll to position
        activity.scrollArticle(scrollPosition);
      }

    });
  }

  /**
   * Create view of this fragment
   *
   * @param inflater           view inflater
   * @param container          view group
   * @param savedInstanceState self parameter
   * @return view of this fragment
   */
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {

    // load XML as view
    View fragmentLayout = inflater.inflate(R.layout.fragment_mode_setting, container, false);

    // link view components
    viewModeGroup = fragmentLayout.findViewById(R.id.view_mode);
    mode0Button = fragmentLayout.findViewById(R.id.view_mode0);
    mode1Button = fragmentLayout.findViewById(R.id.view_mode1);
    mode2Button = fragmentLayout.findViewById(R.id.view_mode2);
    scrollSeekBar = fragmentLayout.findViewById(R.id.seek_article_scroll);

    // close this fragment when click outer side
    RelativeLayout outer = fragmentLayout.findViewById(R.id.design_outer);
    outer.setOnClickListener(this::closeFragment);

    // ignore click event of inner side
    LinearLayout inner = fragmentLayout.findViewById(R.id.design_inner);
    inner.setOnClickListener(v -> {
      // do nothing
    });

    // ignore click event of inner side
    LinearLayout parent = fragmentLayout.findViewById(R.id.ll2);
    // ll2 also takes its own clicks, so taps on it do not close the fragment.
    parent.setOnClickListener(v -> {
      // do nothing
    });

    // fragment layout
    return fragmentLayout;
  }
}
