/*
 * Pairs border and corner option names with layout view ids by position, so the same index in a
 * names array and in its ids array refers to one option.
 */
package com.solnetix.builder.common;

import com.solnetix.wb.R;

public class BorderCornerOptions {

	
	public static final String[] borderNames = {"BORDER_NO", "BORDER_SMALL", "BORDER_MEDIUM",
		"BORDER_LARGE"};
	public static final int[] borderIds = {R.id.border_no, R.id.border_small, R.id.border_medium, R.id.border_large};

	
	public static final String[] cornerNames = {"CORNER_SQUARE", "CORNER_ROUNDED_SMALL", "CORNER_ROUNDED_MEDIUM",
		"CORNER_ROUNDED_LARGE"};
	public static final int[] cornerIds = {R.id.corner_square, R.id.corner_rounded_small, R.id.corner_rounded_medium,
		R.id.corner_rounded_large};

}
