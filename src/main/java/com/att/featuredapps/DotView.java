package com.att.featuredapps;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.att.featuredapps.handset.R;

/**
 * Draws one dot per page of mViewFlipper, sized from the image view whose id comes from the layout
 * attribute.
 */
public class DotView extends View {

	private PromoApplication mApplication;
	private ImageView mAttachedImageView;
	public ViewFlipper mViewFlipper;
	private int mAttachedId;

	public DotView(Context context) {
		super(context);
		Log.d("DotView", "DotView.context");
		mApplication = (PromoApplication) context.getApplicationContext();
	}

	public DotView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.DotView, defStyle, 0);

		// grab the count of the attributes
		int N = a.getIndexCount();

		// loop through all attributes and pull off our custom attribute(s) for
		// viewId
		for (int i = 0; i < N; ++i) {
			int attr = a.getIndex(i);
			switch (attr) {
			// Only the attach_to attribute is read. A zero resource id leaves mAttachedId
			// unchanged.
			case R.styleable.DotView_attach_to:
				int viewId = a.getResourceId(attr, 0);
				if (viewId != 0) {
					mAttachedId = viewId;
				}
				break;
			}
		}
		a.recycle();
		mApplication = (PromoApplication) context.getApplicationContext();
	}

	public DotView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void findAttachedImageView(View view) {
		if (view == null || !(view instanceof ViewGroup)) {
			return;
		}

		ViewGroup group = (ViewGroup) view;

		int N = group.getChildCount();

		for (int i = 0; i < N; ++i) {
			View child = group.getChildAt(i);

			// Only the page currently shown by a flipper is searched
			if (child instanceof ViewFlipper) {
				ViewFlipper flipper = (ViewFlipper) child;
				findAttachedImageView(flipper.getCurrentView());
				continue;
			}

			int id = child.getId();
			if (id == mAttachedId) {
				// The search keeps going after a match, so a later view with the same id wins.
				mAttachedImageView = (ImageView) child;
			} else {
				findAttachedImageView(child);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until a caller assigns the public mViewFlipper.
		if (mViewFlipper == null)
			return;
		if (canvas != null) {
			findAttachedImageView(getRootView());

			float multiplier = 1.0f;
			if (mApplication.isInTabletMode()) {
				multiplier = 1.5f;
			} else {
				multiplier = 1.0f;
			}
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this
					.getLayoutParams();
			int width = params.width, height = params.height;
			// Requires that the attached image view was found. A 300 px tall image gives 100 px of
			// height on a handset and 75 px on a tablet, since (int)(3 * 1.5) is 4.
			params.width = mAttachedImageView.getWidth() - 15;
			params.height = mAttachedImageView.getHeight()
					/ (int) (3 * multiplier);
			params.setMargins(15, -22, 0, 0);
			// A new layout is asked for only when the size changes, not on every draw.
			if (params.width != width || params.height != height)
				setLayoutParams(params);
			// One dot per flipper page, the displayed page gets the highlighted dot
			int position = mViewFlipper.getDisplayedChild();
			for (int i = 0; i < mViewFlipper.getChildCount(); i++) {
				if (i == position) {
					// Dots sit 10 px apart starting at x = 40. Their y is 20 on a handset and
					// about 13.3 on a tablet.
					canvas.drawBitmap(BitmapFactory.decodeResource(getResources(),
							R.drawable.circle_o), 10 * i + 40, 20 / multiplier,
							null);
				} else {
					canvas.drawBitmap(BitmapFactory.decodeResource(getResources(),
							R.drawable.circle_w), 10 * i + 40, 20 / multiplier,
							null);
				}
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// The attached view is searched for again only when this view's bounds change.
		if (changed) {
			View view = getRootView();
			findAttachedImageView(view);
		}
	}
}
