package com.nordeto.madonnamusicofalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that keeps the aspect ratio of its drawable by adjusting its
 * width and/or height.
 * 
 * If only {@code adjustWidth} is set, the height is derived from the available
 * width. If only {@code adjustHeight} is set, the width is derived from the
 * available height. If both are set, the drawable is scaled to fit the
 * available area. If neither is set, the view is measured normally.
 * 
 * If {@code targetId} names an ancestor view and {@code widthRatio} or
 * {@code heightRatio} differs from 1.0, the available width and height are
 * limited to {@code widthRatio} x and {@code heightRatio} x the size of that
 * ancestor.
 */
public class AspectRatioImageView extends ImageView
{
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int targetId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		final TypedArray a =
			context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
				defStyle, 0);
		
		// Bit 1 of adjust enables adjustWidth and bit 2 enables adjustHeight, so a value of 3
		// sets both.
		adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
		adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
		
		targetId = a.getResourceId(R.styleable.AspectRatioImageView_targetId, NO_ID);
		// Ratios default to 1.0, which leaves the ancestor limit off in onMeasure.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		a.recycle();
	}
	
	@Override
	protected void
		onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		final int hPadding = getPaddingLeft() + getPaddingRight();
		final int vPadding = getPaddingTop() + getPaddingBottom();
		// Space available for the drawable, without padding
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
		
		// Limit the available space to a fraction of the target ancestor's size
		if (targetId != NO_ID && (widthRatio != 1f || heightRatio != 1f))
		{
			ViewParent p = getParent();
			while (p != null && p instanceof View)
			{
				View v = (View) p;
				if (v.getId() == targetId)
				{
					ViewGroup.LayoutParams params = v.getLayoutParams();
					if (params != null)
					{
						// An explicit positive layout size wins over the measured size, because
						// during a pass the ancestor may not be measured yet. MATCH_PARENT and
						// WRAP_CONTENT are negative and fall through to the measured size.
						double w = params.width > 0 ? params.width : v.getMeasuredWidth();
						double h = params.height > 0 ? params.height : v.getMeasuredHeight();
						double ww = w * widthRatio - hPadding;
						double hh = h * heightRatio - vPadding;
						// The limit only ever shrinks the space, and a non-positive result is
						// ignored. For example, a 1000 px wide ancestor with a 0.5 ratio and 20 px
						// of padding caps maxWidth at 480.
						if (ww > 0 && maxWidth > ww) maxWidth = ww;
						if (hh > 0 && maxHeight > hh) maxHeight = hh;
					}
					// Only the nearest ancestor with the matching id is used.
					break;
				}
				p = v.getParent();
			}
		}
		
		final Drawable d = getDrawable();
		if (d != null)
		{
			if (adjustWidth && adjustHeight)
			{
				double iW = d.getIntrinsicWidth();
				double iH = d.getIntrinsicHeight();
				// Drawables without an intrinsic size, which report -1, get normal measurement.
				if (iW > 0 && iH > 0)
				{
					// Scale the drawable to fit the available area
					double scale = Math.min(Math.abs(maxWidth / iW), Math.abs(maxHeight / iH));
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (iW * scale + 0.5) + hPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (iH * scale + 0.5) + vPadding, MeasureSpec.EXACTLY));
					
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustWidth)
			{
				double iW = d.getIntrinsicWidth();
				if (iW > 0)
				{
					// Height follows width. For example, a 400 px maxWidth with a 200x100 drawable
					// gives 200 px plus vertical padding, and the width spec is passed through
					// unchanged.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
						(int) (0.5 + maxWidth * d.getIntrinsicHeight() / iW) + vPadding, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustHeight)
			{
				double iH = d.getIntrinsicHeight();
				if (iH > 0)
				{
					// Width follows height in the same way, and the height spec is passed through
					// unchanged.
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) (0.5 + maxHeight * d.getIntrinsicWidth() / iH) + hPadding, MeasureSpec.EXACTLY),
						heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
