/*
 * Maps each page's offset from the centre to an opacity and a scale, and is applied on every
 * scroll step.
 */
package com.solnetix.builder.lib;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Page transformer of the app's pagers: a page fades and shrinks slightly as it scrolls away from
 * the centre.
 */
public class ViewPagerTransformer implements ViewPager.PageTransformer {

	private static final float MIN_SCALE = 0.9f;

	@Override
	public void transformPage(View page, float position) {
		// position 0.5 gives alpha 0.75 and scale 0.95. Any page one or more widths away stays at
		// alpha 0.5 and scale 0.9.
		float distance = Math.min(1f, Math.abs(position));
		page.setAlpha(1f - distance / 2f);
		float scale = 1f - (1f - MIN_SCALE) * distance;
		page.setScaleX(scale);
		page.setScaleY(scale);
	}
}
