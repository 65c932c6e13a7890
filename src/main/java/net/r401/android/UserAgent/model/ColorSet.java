/*
 * Four reading themes, each holding a text and a background colour as six-digit hex strings packed
 * into a single spec.
 */
package net.r401.android.UserAgent.model;

public enum ColorSet {
	WHITE("color_333333_1_999999_2_fefefe")
	, GRAY("color_303030_1_999999_2_f3f3f3")
	, SEPIA("color_333333_1_999999_2_fbf0d9")
	, BLACK("color_efefef_1_afafaf_2_232323");


	private final String spec;

	private ColorSet(String s) {
		this.spec = s;
	}

	public String getTextColor() {
		return this.getSpec().replaceAll("_1_.*", "");
	}

	public String getBackgroundColor() {
		return this.getSpec().replaceAll(".*_2_", "");
	}


	/**
	 * The spec without its prefix; for WHITE this is "333333_1_999999_2_fefefe", giving a text
	 * colour of "333333" and a background of "fefefe".
	 */
	public String getSpec() {
		return this.spec.replace("color_", "");
	}
}
