/*
 * Measures AspectRatioImageView with a 200 x 100 drawable and 10 px of padding on each side. Each
 * expected size is the drawable scaled into the space left after 20 px of padding, with that
 * padding added back. The last test adds a FrameLayout target whose width, times widthRatio, caps
 * the drawable's width.
 */
package com.nordeto.madonnamusicofalbum;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each sizing rule of AspectRatioImageView, with a 200 x 100 drawable. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private static AspectRatioImageView view(final String adjust, final String widthRatio) {
		final Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
			.addAttribute(R.attr.adjust, adjust);
		if (widthRatio != null) {
			// The target is named by id, so the ratio applies to the ancestor carrying the content
			// id.
			attrs.addAttribute(R.attr.targetId, "@android:id/content").addAttribute(R.attr.widthRatio, widthRatio);
		}
		final AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
		final ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		view.setPadding(10, 10, 10, 10);
		return view;
	}

	@Test
	public void heightFollowsWidth() {
		final AspectRatioImageView view = view("width", null);
		view.measure(makeMeasureSpec(420, EXACTLY), makeMeasureSpec(1000, AT_MOST));
		assertEquals(420, view.getMeasuredWidth());
		// 420 less 20 of padding leaves 400 for the drawable. Its 2:1 shape then gives a height of
		// 200, plus 20 of padding is 220.
		assertEquals(220, view.getMeasuredHeight());
	}

	@Test
	public void widthFollowsHeight() {
		final AspectRatioImageView view = view("height", null);
		view.measure(makeMeasureSpec(1000, AT_MOST), makeMeasureSpec(120, EXACTLY));
		// 120 less 20 leaves a height of 100, so the drawable is 200 wide, plus 20 is 220.
		assertEquals(220, view.getMeasuredWidth());
		assertEquals(120, view.getMeasuredHeight());
	}

	@Test
	public void bothScaleTheDrawableToFit() {
		final AspectRatioImageView view = view("width|height", null);
		view.measure(makeMeasureSpec(820, AT_MOST), makeMeasureSpec(820, AT_MOST));
		assertEquals(820, view.getMeasuredWidth());
		// 800 x 800 is left for the drawable, and fitting its width gives 800 x 400, which is 820
		// x 420 with padding.
		assertEquals(420, view.getMeasuredHeight());
	}

	@Test
	public void theTargetAncestorLimitsTheSpace() {
		final AspectRatioImageView view = view("width|height", "0.5");
		final FrameLayout target = new FrameLayout(RuntimeEnvironment.getApplication());
		target.setId(android.R.id.content);
		target.setLayoutParams(new FrameLayout.LayoutParams(1000, 1000));
		target.addView(view);
		view.measure(makeMeasureSpec(1000, AT_MOST), makeMeasureSpec(1000, AT_MOST));
		// 1000 x 0.5 less 20 px of padding caps the drawable's width at 480.
		assertEquals(500, view.getMeasuredWidth());
		// The capped width of 480 gives a height of 240, plus 20 is 260.
		assertEquals(260, view.getMeasuredHeight());
	}
}
