package net.r401.ss2ch.viewer.fragment.article;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;

import net.r401.android.common.Logger;
import net.r401.ss2ch.viewer.R;
import net.r401.ss2ch.viewer.UserConfig;
import net.r401.ss2ch.viewer.UserConfigParam;
import net.r401.ss2ch.viewer.article.UserAgent.model.ColorSet;
import net.r401.ss2ch.viewer.fragment.BaseFragment;

/**
 * Overlay panel for article text appearance. Each change is sent to the host activity at once and
 * saved to user config, so the next open starts from the saved value.
 */
public class FontSettingFragment extends BaseFragment {

  public static final String TAG = FontSettingFragment.class.getSimpleName();

  private UserConfig userConfig;
  private TableRow fontNameRow;
  private Spinner fontNameSpinner;
  private TableRow colorSetRow;
  private Spinner colorSetSpinner;
  private TableRow scaleRow;
  private TextView scaleValue;
  private Button scalePlusButton;
  private Button scaleMinusButton;
  private TableRow sizeRow;
  private TextView sizeValue;
  private Button sizePlusButton;
  private Button sizeMinusButton;
  private TableRow lineHeightRow;
  private TextView lineHeightValue;
  private Button lineHeightPlusButton;
  private Button lineHeightMinusButton;
  private TableRow marginRow;
  private TextView marginValue;
  private Button marginPlusButton;
  private Button marginMinusButton;
  private int fontNameIndex;
  private ColorSet colorSet;
  private int viewScale;
  private int fontSize;
  private float lineHeight;
  private int margin;

  /**
   * create adapter of spinner
   *
   * @return spinner adapter
   */
  private ArrayAdapter<String> createAdapter() {
    // Both spinners share this adapter style. Callers add items in a fixed order, and that order
    // is what maps a spinner position to a stored value.
    ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    return adapter;
  }

  /**
   * close fragment when clicked outside
   *
   * @param v View of clicked element
   */
  private void closeFragment(View v) {
    Logger.info(TAG, "close : outer fragment");
    activity.closeSettingMenu();
  }

  /**
   * decrease view scale, and refresh view
   *
   * @param v View of clicked element
   */
  private void decreaseViewScale(View v) {
    // update parameter value
    viewScale -= 5; // scale is changed by 5%
    // View scale moves in steps of 5 within 70..170. From the default 100, six decrements give 95,
    // 90, 85, 80, 75, 70, and further taps stay at 70.
    if (viewScale < 70) {
      viewScale = 70;
    }

    // ask host to refresh view
    activity.setViewScale(viewScale);

    // update view & user config
    scaleValue.setText(String.valueOf(viewScale));
    // Saved after the host is updated, so the stored value is always the clamped one the host
    // shows.
    userConfig.putInt(UserConfigParam.SP1_VIEW_SCALE, viewScale);
  }

  /**
   * increase view scale, and refresh view
   *
   * @param v View of clicked element
   */
  private void increaseViewScale(View v) {
    // update parameter value
    viewScale += 5; // scale is changed by 5%
    if (viewScale > 170) {
      viewScale = 170;
    }

    // ask host to refresh view
    activity.setViewScale(viewScale);

    // update view & user config
    scaleValue.setText(String.valueOf(viewScale));
    userConfig.putInt(UserConfigParam.SP1_VIEW_SCALE, viewScale);
  }

  /**
   * decrease font size, and refresh view
   *
   * @param v View of clicked element
   */
  private void decreaseFontSize(View v) {
    // update parameter value
    fontSize -= 1;
    // Font size moves in steps of 1 within 9..30. The default is 14.
    if (fontSize < 9) {
      fontSize = 9;
    }

    // ask host to refresh view
    activity.setFontSize(fontSize);

    // update view & user config
    sizeValue.setText(String.valueOf(fontSize));
    userConfig.putInt(UserConfigParam.SP1_FONT_SIZE, fontSize);
  }

  /**
   * increase font size, and refresh view
   *
   * @param v View of clicked element
   */
  private void increaseFontSize(View v) {
    // update parameter value
    fontSize += 1;
    if (fontSize > 30) {
      fontSize = 30;
    }

    // ask host to refresh view
    activity.setFontSize(fontSize);

    // update view & user config
    sizeValue.setText(String.valueOf(fontSize));
    userConfig.putInt(UserConfigParam.SP1_FONT_SIZE, fontSize);
  }

  /**
   * decrease line height, and refresh view
   *
   * @param v View of clicked element
   */
  private void decreaseLineHeight(View v) {
    // update parameter value
    lineHeight = (float) (lineHeight - 0.1);
    // Adding or subtracting 0.1 in floating point leaves tiny errors that would build up and show
    // in the label. Rounding to two decimals keeps the value clean, e.g. 1.6 - 0.1 is stored as
    // 1.5.
    lineHeight = (float) (Math.round(lineHeight * 100.0f) / 100.0); //小数点以降の桁数を2桁までに制限
    // The clamp comes after rounding, so the floor 0.8 is kept exactly. Line height stays within
    // 0.8..2.8.
    if (lineHeight < 0.8) {
      lineHeight = 0.8f;
    }

    // ask host to refresh view
    activity.setLineHeight(lineHeight);

    // update view & user config
    lineHeightValue.setText(String.valueOf(lineHeight));
    userConfig.putFloat(UserConfigParam.SP1_LINE_HEIGHT, lineHeight);
  }

  /**
   * increase line height, and refresh view
   *
   * @param v View of clicked element
   */
  private void increaseLineHeight(View v) {
    // update parameter value
    lineHeight = (float) (lineHeight + 0.1);
    // Same two-decimal rounding as in decreaseLineHeight, here done in double with a long result.
    lineHeight = (float) (Math.round(lineHeight * 100.0) / 100.0); //小数点以降の桁数を2桁までに制限
    if (lineHeight > 2.8) {
      lineHeight = 2.8f;
    }

    // ask host to refresh view
    activity.setLineHeight(lineHeight);

    // update view & user config
    lineHeightValue.setText(String.valueOf(lineHeight));
    userConfig.putFloat(UserConfigParam.SP1_LINE_HEIGHT, lineHeight);
  }

  /**
   * decrease text body margin, and refresh view
   *
   * @param v View of clicked element
   */
  private void decreaseMargin(View v) {
    // update parameter value
    margin -= 4;
    // Margin moves in steps of 4 within 12..64. From the default 24, three decrements give 20, 16,
    // 12.
    if (margin < 12) {
      margin = 12;
    }

    // ask host to refresh view
    activity.setMargin(margin);

    // update view & user config
    marginValue.setText(String.valueOf(margin));
    userConfig.putInt(UserConfigParam.SP1_MARGIN, margin);
  }

  /**
   * increase text body margin, and refresh view
   *
   * @param v View of clicked element
   */
  private void increaseMargin(View v) {
    // update parameter value
    margin += 4;
    if (margin > 64) {
      margin = 64;
    }

    // ask host to refresh view
    activity.setMargin(margin);

    // update view & user config
    marginValue.setText(String.valueOf(margin));
    userConfig.putInt(UserConfigParam.SP1_MARGIN, margin);
  }

  /**
   * create fragment class which can be initialized by Bundle argument
   *
   * @return instance of this fragment
   */
  public static FontSettingFragment newInstance() {
    // Takes no arguments; the empty Bundle only gives the fragment a non-null arguments object.
    FontSettingFragment fragment = new FontSettingFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * setup color set spinner
   */
  private void setupColorSetSpinner() {
    // load color set config
    String colorSetSpec = userConfig.getString(UserConfigParam.SP1_COLOR_SET, ColorSet.WHITE.getSpec());
    // With no saved color set, the spec of WHITE is used.
    colorSet = ColorSet.fromSpec(colorSetSpec);

    // setup adapter of color set spinner
    ArrayAdapter<String> adapter = createAdapter();
    // The spinner position of each color set is its index in ColorSet.values(). If the saved color
    // set matches none of them, the selection stays at 0.
    int index = 0;
    int selected = 0;
    for (ColorSet color : ColorSet.values()) {
      adapter.add(color.getName(context));
      if (colorSet == color) {
        selected = index;
      }
      index++;
    }
    colorSetSpinner.setAdapter(adapter);
    colorSetSpinner.setSelection(selected);

    // setup listener
    colorSetSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // get name of item
        int index = 0;
        String selected = "";
        // Maps the position back through the same ColorSet.values() order used to fill the
        // adapter, so the two loops must keep the same order. A position with no match leaves the
        // empty spec.
        for (ColorSet color : ColorSet.values()) {
          if (index == position) {
            selected = color.getSpec();
          }
          index++;
        }

        // apply changed item
        userConfig.putString(UserConfigParam.SP1_COLOR_SET, selected);
        colorSet = ColorSet.fromSpec(selected);
        activity.setColorSet(colorSet);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
  }

  /**
   * setup font name spinner
   */
  private void setupFontNameSpinner() {
    // load font name config
    fontNameIndex = userConfig.getInt(UserConfigParam.SP1_FONT_NAME, 0);

    // setup adapter of font name spinner
    ArrayAdapter<String> adapter = createAdapter();
    // Adding order sets the stored index: 0 is the default font and 1 is the second entry.
    // Reordering these lines changes the meaning of indexes already saved.
    adapter.add(context.getString(R.string.view_font_name_default));
    adapter.add(context.getString(R.string.view_font_name_monapo));
    fontNameSpinner.setAdapter(adapter);
    fontNameSpinner.setSelection(fontNameIndex);

    // setup listener
    fontNameSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // apply changed font name index
        fontNameIndex = position;
        // The spinner position itself is what gets stored as the font name index.
        userConfig.putInt(UserConfigParam.SP1_FONT_NAME, fontNameIndex);
        activity.setFontName(fontNameIndex);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
  }

  /**
   * Loads the saved scale (default 100) without clamping and binds the minus and plus buttons. The
   * same pattern is used for font size, line height and margin below.
   */
  private void setupViewScale() {
    int scale = userConfig.getInt(UserConfigParam.SP1_VIEW_SCALE, 100);
    viewScale = scale;
    scaleValue.setText(String.valueOf(scale));
    scaleMinusButton.setOnClickListener(this::decreaseViewScale);
    scalePlusButton.setOnClickListener(this::increaseViewScale);
  }

  private void setupFontSize() {
    // load font size config
    int size = userConfig.getInt(UserConfigParam.SP1_FONT_SIZE, 14);
    fontSize = size;
    sizeValue.setText(String.valueOf(size));
    sizeMinusButton.setOnClickListener(this::decreaseFontSize);
    sizePlusButton.setOnClickListener(this::increaseFontSize);
  }

  private void setupLineHeight() {
    // load line height config
    float height = userConfig.getFloat(UserConfigParam.SP1_LINE_HEIGHT, 1.6f);
    lineHeight = height;
    lineHeightValue.setText(String.valueOf(height));
    lineHeightMinusButton.setOnClickListener(this::decreaseLineHeight);
    lineHeightPlusButton.setOnClickListener(this::increaseLineHeight);
  }

  private void setupMargin() {
    // load text body margin size config
    int size = userConfig.getInt(UserConfigParam.SP1_MARGIN, 24);
    margin = size;
    marginValue.setText(String.valueOf(size));
    marginMinusButton.setOnClickListener(this::decreaseMargin);
    marginPlusButton.setOnClickListener(this::increaseMargin);
  }

  /**
   * Do Activity creation
   *
   * @param savedInstanceState self parameter
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    // Runs after onCreateView, so every view field is already bound here.
    super.onActivityCreated(savedInstanceState);

    Logger.info(TAG, "onActivityCreated");

    // change menu display mode
    userConfig = new UserConfig(context);
    // View mode 2 shows the font name, color set, margin, line height and size rows and hides
    // scale. Every other mode, including the default 1, shows only the scale row.
    int viewMode = userConfig.getInt(UserConfigParam.SP1_VIEW_MODE, 1);
    int scaleRowVisibility = viewMode == 2 ? View.GONE : View.VISIBLE;
    int styleRowVisibility = viewMode == 2 ? View.VISIBLE : View.GONE;
    fontNameRow.setVisibility(styleRowVisibility);
    colorSetRow.setVisibility(styleRowVisibility);
    marginRow.setVisibility(styleRowVisibility);
    lineHeightRow.setVisibility(styleRowVisibility);
    sizeRow.setVisibility(styleRowVisibility);
    scaleRow.setVisibility(scaleRowVisibility);

    // setup components
    setupFontNameSpinner();
    setupColorSetSpinner();
    setupFontSize();
    setupViewScale();
    setupMargin();
    setupLineHeight();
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
    View fragmentLayout = inflater.inflate(R.layout.fragment_font_setting, container, false);

    // link view components
    fontNameRow = fragmentLayout.findViewById(R.id.font_name_row);
    fontNameSpinner = fragmentLayout.findViewById(R.id.font_name);
    scaleRow = fragmentLayout.findViewById(R.id.font_scale_row);
    scaleValue = fragmentLayout.findViewById(R.id.value_font_scale);
    scalePlusButton = fragmentLayout.findViewById(R.id.button_font_scale_plus);
    scaleMinusButton = fragmentLayout.findViewById(R.id.button_font_scale_minus);
    sizeRow = fragmentLayout.findViewById(R.id.font_size_row);
    sizeValue = fragmentLayout.findViewById(R.id.value_font_size);
    sizePlusButton = fragmentLayout.findViewById(R.id.button_font_size_plus);
    sizeMinusButton = fragmentLayout.findViewById(R.id.button_font_size_minus);
    lineHeightRow = fragmentLayout.findViewById(R.id.line_height_row);
    lineHeightValue = fragmentLayout.findViewById(R.id.value_line_height);
    lineHeightPlusButton = fragmentLayout.findViewById(R.id.button_line_height_plus);
    lineHeightMinusButton = fragmentLayout.findViewById(R.id.button_line_height_minus);
    marginRow = fragmentLayout.findViewById(R.id.margin_row);
    marginValue = fragmentLayout.findViewById(R.id.value_margin);
    marginPlusButton = fragmentLayout.findViewById(R.id.button_margin_plus);
    marginMinusButton = fragmentLayout.findViewById(R.id.button_margin_minus);
    colorSetRow = fragmentLayout.findViewById(R.id.color_set_row);
    colorSetSpinner = fragmentLayout.findViewById(R.id.color_set);

    // close this fragment when click outer side
    RelativeLayout outerLayout = fragmentLayout.findViewById(R.id.design_outer);
    // A tap on the outer area closes the settings menu through the host activity.
    outerLayout.setOnClickListener(this::closeFragment);

    // ignore click event of inner side
    LinearLayout innerLayout = fragmentLayout.findViewById(R.id.design_inner);
    // The inner panel takes its own clicks, so taps inside the panel do not reach the outer layout
    // and close it.
    innerLayout.setOnClickListener(v -> {
      // do nothing
    });

    // fragment layout
    return fragmentLayout;
  }
}
