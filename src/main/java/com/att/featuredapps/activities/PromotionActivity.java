/*
 * Shows promotions in a swipeable flipper, one page per promotion, above a list of the shown
 * promotion's related apps. Swipes, arrow taps and widget intents move the flipper, and each move
 * goes through clickFlipper, which orders and caps the related apps and feeds them into the list
 * one at a time through a delayed handler, while metrics are counted on a background thread. A tap
 * held longer than the configured click time opens the page's link and moves its id to the end of
 * the promotion order. onDestroy saves that order, and createViewsFromPromotions sorts the pages
 * by it on the next build. onCreate must create the lists, adapter and flipper before its first
 * createViewsFromPromotions call.
 */
package com.att.featuredapps.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.att.featuredapps.AppInfoAdapter;
import com.att.featuredapps.DotView;
import com.att.featuredapps.Metrics;
import com.att.featuredapps.PromoApplication;
import com.att.featuredapps.debug.DisplayPreferencesActivity;
import com.att.featuredapps.debug.HistoryActivity;
import com.att.featuredapps.debug.ResetTask;
import com.att.featuredapps.handset.R;
import com.att.featuredapps.model.AppInfo;
import com.att.featuredapps.model.PromotionInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PromotionActivity extends ListActivity implements
		OnScrollListener {
	public static final int APPLICATION_LOADING_DIALOG = 1;
	public static final int MANIFEST_DOWNLOADING_DIALOG = 2;
	public static final String INTENT_MANUAL_PROMOTION_UPDATE = "INTENT_MANUAL_PROMOTION_UPDATE";

	/**
	 * Only defers to super; the store and link activities started for a result hand nothing back
	 * to this class.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Adapter over mAppInfos, so the list shows exactly what has been moved into mAppInfos, and
	 * every change to it is followed by notifyDataSetChanged.
	 */
	private AppInfoAdapter mAdapter;

	private ViewFlipper mViewFlipper;

	private ImageView mLoader;

	private ImageButton mGotoMarketBtn;

	private FrameLayout mGotoMarketFrame;

	// Promo order of Ids
	private ArrayList<String> mOrderedIds;

	/**
	 * Static, so it is shared by every instance of this activity; each onCreate points it at the
	 * current layout's list.
	 */
	private static ListView mListView;
	/**
	 * Apps currently shown in the list, filled from mAppInfosToLoad by the stagger handler or all
	 * at once when the user scrolls.
	 */
	private ArrayList<AppInfo> mAppInfos;
	/**
	 * Apps waiting to be shown; the handler takes from the end, so they enter the list in reverse
	 * order of this list.
	 */
	private List<AppInfo> mAppInfosToLoad;

	private PromoApplication mApplication;
	
	private Context mContext;

	private static final String sTag = PromotionActivity.class.getName();
	/**
	 * Fling thresholds in pixels per second: the computed velocity is capped at 250, and a swipe
	 * needs more than 120 on either axis.
	 */
	private int mMinimumFlingVelocity = 120;

	private int mMaximumFlingVelocity = 250;

	private VelocityTracker mVelocityTracker;

	private ImageView mFlipLeft;

	private ImageView mFlipRight;

	private DotView mDotView;

	/**
	 * Counts bounces played while the list sits at its end; capped at two and reset to 0 once the
	 * end scrolls out of view.
	 */
	private int mDoTheBounce = 0;

	private RelativeLayout mMain;

	/**
	 * True until the first clickFlipper call, which counts a first impression; every later call
	 * counts a page impression.
	 */
	private boolean isFirstViewImpression = true;

	/**
	 * Set back to true on every flip, so the first tap on each page is counted as a first click.
	 */
	private boolean isFirstPromotionClick = true;

	/**
	 * Horizontal pixels a fling must cover to flip; a tap must instead stay under 20 pixels.
	 */
	private static final int SWIPE_MIN_DISTANCE = 40;

	/**
	 * Static map of comparators keyed by promotion id, shared by all instances; the first visit to
	 * a promotion shuffles its related apps and builds one, later visits sort with it instead of
	 * reshuffling.
	 */
	private static Map<String, AppInfo.RandomComparator> mRandomCompare = new HashMap<String, AppInfo.RandomComparator>();

	/**
	 * Drops app images and promotion icons and empties both lists, so the pages and list have to
	 * be rebuilt from the application before they show data again; any exception is swallowed.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		try {
			for (AppInfo info : mAppInfos) {
				info.image = null;
			}
			mAppInfos.clear();
			if (mApplication.promotionInfos != null) {
				for (PromotionInfo info : mApplication.promotionInfos) {
					info.icon = null;
				}
				mApplication.promotionInfos.clear();
			}
			if (mAdapter != null) {
				mAdapter.resetClickStates();
			}
		} catch (Exception e) {

		}
	}
	
	/**
	 * Frees memory first, then saves the order as ids each followed by a comma, so ids a and b
	 * become "a,b,". The close broadcast goes out before this activity's receiver is unregistered,
	 * and metrics are stored last.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.onLowMemory();
		try {
			if (mViewFlipper != null) {
				StringBuilder sb = new StringBuilder();
				for (String s : mOrderedIds) {
					sb.append(s).append(",");
				}
				mApplication.setPromotionOrder(sb.toString());
			}
		} catch (Exception e) {
			// #tag4ignore unimportant
		}
		Intent intent = new Intent(PromoApplication.INTENT_CLOSE_APPLICATION);
		sendBroadcast(intent);
		try {
			unregisterReceiver(mIntentReceiver);
		} catch (Exception e) {
			// #tag4ignore unimportant
		}
		try {
			Metrics.store();
		} catch (Exception e) {
			// #tag4ignore unimportant
		}
	}

	// Closes the activity when the close-application broadcast arrives
	private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				finish();
			} catch (Exception e) {
				// #tag4ignore unimportant
			}
		}
	};

	/**
	 * Moves one app per message from the end of mAppInfosToLoad into mAppInfos and re-sends itself
	 * after 100 ms until nothing is pending; with 3 pending apps the list is full 200 ms after the
	 * first message. What 0 is the only message used, so removeMessages(0) stops the chain.
	 */
	private Handler mStaggerLoadingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mAppInfosToLoad.size() > 0) {
				mAppInfos.add(mAppInfosToLoad.get(mAppInfosToLoad.size() - 1));
				mAppInfosToLoad.remove(mAppInfosToLoad.size() - 1);

				mAdapter.notifyDataSetChanged();

				sendEmptyMessageDelayed(0, 100L);
			}
		}
	};

	/**
	 * setIntent comes first so createViewsFromPromotions reads the new action, such as a widget's
	 * promotion id; the order list is then reloaded from the application.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		createViewsFromPromotions();
		mLoader.clearAnimation();
		mOrderedIds = mApplication.getPromotionOrderAsList();
	}

	private void setMainDimension(boolean forceLandscape) {

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		if (forceLandscape) {

			float wScale = (float) displaymetrics.widthPixels / (float) 1280;
			float hScale = (float) (displaymetrics.heightPixels - 50)
					/ (float) 800;
			int width = (int) (wScale * 480);
			int height = (int) (hScale * 673);
			LinearLayout.LayoutParams lp_fill = new LinearLayout.LayoutParams(
					width, height);
			lp_fill.setMargins(15, -15, 0, 5);
			mMain.setLayoutParams(lp_fill);
		} else {
			float hScale = (float) displaymetrics.heightPixels / (float) 1280;
			float wScale = (float) displaymetrics.widthPixels / (float) 800;
			int width = (int) (wScale * 480);
			int height = (int) (hScale * 673);
			LinearLayout.LayoutParams lp_fill = new LinearLayout.LayoutParams(
					width, height);
			lp_fill.setMargins(0, -15, 0, 0);
			mMain.setLayoutParams(lp_fill);
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The title bar has to be removed before setContentView adds any content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// The lists and order must exist before createViewsFromPromotions runs at the end of
		// onCreate, since it clears mAppInfos and the adapter is built over it.
		mApplication = (PromoApplication) getApplication();
		mContext = getApplicationContext();
		mAppInfos = new ArrayList<AppInfo>();
		mAppInfosToLoad = new ArrayList<AppInfo>();
		mOrderedIds = mApplication.getPromotionOrderAsList();

		setContentView(R.layout.main);

		// Locks the screen to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mLoader = (ImageView) findViewById(R.id.promotion_flipper_icon);
		mLoader.setImageResource(R.drawable.att);
		mGotoMarketFrame = (FrameLayout) findViewById(R.id.main_goto_market_frame);
		mGotoMarketBtn = (ImageButton) findViewById(R.id.main_goto_market_btn);
		mGotoMarketBtn.setAdjustViewBounds(true);
		// A press enlarges the button slightly around its centre and holds it there; release
		// shrinks it briefly and opens the store app, and a cancel only drops the animation.
		// Returning true keeps the gesture's later events coming here.
		mGotoMarketBtn.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setTag(new Long(event.getDownTime()));
					ScaleAnimation scale = new ScaleAnimation(1f, 1.03f, .96f,
							1.3f, Animation.RELATIVE_TO_SELF, .5f,
							Animation.RELATIVE_TO_SELF, .5f);
					scale.setFillAfter(true);
					scale.setDuration(100);
					v.startAnimation(scale);
					break;
				case MotionEvent.ACTION_UP:
					scale = new ScaleAnimation(1f, .98f, 1f, .98f);
					scale.setFillAfter(false);
					scale.setDuration(300);
					v.startAnimation(scale);
					// API level 11 and up opens the finsky package; older devices open the vending
					// package. Without that package installed nothing opens.
					if (Build.VERSION.SDK_INT >= 11) {
						Intent loadIntent = getPackageManager()
								.getLaunchIntentForPackage(
										"com.google.android.finsky");
						if (loadIntent != null)
							startActivityForResult(loadIntent, 0);
					} else {
						Intent loadIntent = getPackageManager()
								.getLaunchIntentForPackage("com.android.vending");
						if (loadIntent != null)
							startActivityForResult(loadIntent, 0);
					}
					v.clearAnimation();
					break;
				case MotionEvent.ACTION_CANCEL:
					v.clearAnimation();
					break;
				default:
					break;
				}
				return true;
			}
		});
		// Receiver for closing
		IntentFilter intentToReceiveFilter = new IntentFilter();
		intentToReceiveFilter.addAction(PromoApplication.INTENT_CLOSE_APPLICATION);
		registerReceiver(mIntentReceiver, intentToReceiveFilter);

		mAdapter = new AppInfoAdapter(PromotionActivity.this, mAppInfos);
		setListAdapter(mAdapter);

		mViewFlipper = (ViewFlipper) this.findViewById(R.id.promotion_flipper);
		// Handles both swipes and taps on the shown promotion page; the tracker collects every
		// event of a gesture and is recycled on release.
		mViewFlipper.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent m) {
				long clickTime = mApplication.getTimeOfClicks();

				// Get velocity tracker
				if (mVelocityTracker == null) {
					mVelocityTracker = VelocityTracker.obtain();
				}
				mVelocityTracker.addMovement(m);

				// Get the promotion of the current view
				PromotionInfo promotionInfo = (PromotionInfo) ((ViewFlipper) v)
						.getCurrentView().getTag();
				// The distance is the stored press x minus the current x, so a finger moving right
				// gives a negative value; it stays 0 until the page has seen a press.
				MotionEvent currentDownEvent = promotionInfo.currentDownMotionEvent;
				float swipeDistance = 0;
				if (currentDownEvent != null) {
					swipeDistance = currentDownEvent.getX() - m.getX();
				}

				switch (m.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A copy of the press event is kept on the promotion so later moves and the
					// release measure distance from it.
					promotionInfo.downTime = m.getDownTime();
					promotionInfo.currentDownMotionEvent = MotionEvent
							.obtain(m);
					ScaleAnimation scale = new ScaleAnimation(1f, 1.05f, .95f,
							1.05f, Animation.RELATIVE_TO_SELF, .5f,
							Animation.RELATIVE_TO_SELF, .5f);
					scale.setFillAfter(true);
					scale.setDuration(200);
					v.startAnimation(scale);
					break;
				case MotionEvent.ACTION_CANCEL:
					v.clearAnimation();
					break;
				case MotionEvent.ACTION_MOVE:
					v.clearAnimation();
					break;
				case MotionEvent.ACTION_UP:
					scale = new ScaleAnimation(1f, .98f, 1f, .98f);
					scale.setFillAfter(false);
					scale.setDuration(200);
					
					v.startAnimation(scale);

					// We will test for left right swipes
					VelocityTracker velocityTracker = mVelocityTracker;
					// Example: pressed at x 100 and released fast at x 180 gives -80, below -40,
					// so the next page shows; released at x 20 gives 80 and the previous page
					// shows. A fast release within 40 pixels neither flips nor skips the tap test
					// below.
					velocityTracker.computeCurrentVelocity(1000,
							mMaximumFlingVelocity);
					float yVelocity = velocityTracker.getYVelocity();
					float xVelocity = velocityTracker.getXVelocity();
					boolean doFlip = false;
					if (Math.abs(yVelocity) > mMinimumFlingVelocity
							|| Math.abs(xVelocity) > mMinimumFlingVelocity) {
						if (swipeDistance < -SWIPE_MIN_DISTANCE) {
							mViewFlipper.setInAnimation(AnimationUtils
									.loadAnimation(mContext,
											R.anim.slide_in_left_long));
							mViewFlipper.setOutAnimation(AnimationUtils
									.loadAnimation(mContext,
											R.anim.slide_out_right_long));
							mViewFlipper.showNext();
							doFlip = true;
							clickFlipper();

						} else if (swipeDistance > SWIPE_MIN_DISTANCE) {
							mViewFlipper.setInAnimation(AnimationUtils
									.loadAnimation(mContext,
											R.anim.slide_in_right_long));
							mViewFlipper.setOutAnimation(AnimationUtils
									.loadAnimation(mContext,
											R.anim.slide_out_left_long));
							mViewFlipper.showPrevious();
							doFlip = true;
							clickFlipper();
						}
						

					}
					// Recycled here, so the next press obtains a new tracker.
					mVelocityTracker.recycle();
					mVelocityTracker = null;

					// A flip has already refreshed the list through clickFlipper, so it is not
					// also handled as a tap.
					if (doFlip)
						break;

					PromotionInfo targetPromo = (PromotionInfo) ((ViewFlipper) v)
							.getCurrentView().getTag();
					Long startTime = targetPromo.downTime;
					// A tap must move under 20 pixels and last longer than the configured click
					// time; with 130 ms set, a 100 ms press does nothing. clickFlipper then
					// reloads the list for the same page.
					if (Math.abs(swipeDistance) < 20
							&& m.getEventTime() - startTime > clickTime) {
						v.clearAnimation();
						try {
							if (isFirstPromotionClick) {
								Metrics.increment(Metrics.METRIC_CLICK_FIRST_COUNT,
										targetPromo.id, targetPromo.title, null);
							} else {
								Metrics.increment(Metrics.METRIC_CLICK_PAGE_COUNT,
										targetPromo.id, targetPromo.title, null);
							}
							String uri = targetPromo.promotionUrl;
							if (uri != null) {
								mAdapter.resetClickStates();

								Intent loadIntent = new Intent(
										Intent.ACTION_VIEW, Uri.parse(uri));
								startActivityForResult(loadIntent, 0);
								overridePendingTransition(
										android.R.anim.fade_in,
										android.R.anim.fade_out);
							}
							// promotion re-order upon view
							mOrderedIds.remove(targetPromo.id);
							// Removing then appending moves the id to the end of the order saved
							// in onDestroy; an id not yet in the list is just appended.
							mOrderedIds.add(targetPromo.id);
							clickFlipper();
							// Later clicks on this page count as page clicks
							isFirstPromotionClick = false;

						} catch (Exception e) {
							// #tag4ignore unimportant
						}

					} else {
						v.clearAnimation();
					}
					break;
				default:
					break;
				}

				return true;
			}
		});
		mFlipLeft = (ImageView) findViewById(R.id.flipper_left_btn);
		// Flips without a swipe: left shows the previous page and right the next, each with its
		// own slide animations, then clickFlipper reloads the list.
		mFlipLeft.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(
						mContext, R.anim.slide_in_right));
				mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
						mContext, R.anim.slide_out_left));
				mViewFlipper.showPrevious();
				clickFlipper();
			}
		});
		mFlipRight = (ImageView) findViewById(R.id.flipper_right_btn);
		mFlipRight.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(
						mContext, R.anim.slide_in_left_long));
				mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
						mContext, R.anim.slide_out_right_long));
				mViewFlipper.showNext();
				clickFlipper();
			}
		});

		// Scrolling drives both the end-of-list bounce and the flushing of pending apps through
		// this activity's scroll callbacks.
		mListView = (ListView) findViewById(android.R.id.list);
		mListView.setOnScrollListener(this);
		mListView.setFocusableInTouchMode(false);
		mListView.setScrollingCacheEnabled(false);
		// Runs after the flipper and adapter are set, since it returns early without a flipper and
		// fills the adapter's list.
		createViewsFromPromotions();
		mLoader.clearAnimation();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Stores metrics each time the activity becomes visible; failures are ignored.
		try {
			Metrics.store();
		} catch (Exception e) {
			// #tag4ignore unimportant
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {

			// Gives focus back to the adapter's mView inside the list when the adapter holds one.
			if (mListView != null && mAdapter != null && mAdapter.mView != null) {
				mListView.requestChildFocus(mAdapter.mView, mListView);
			}

		} catch (Exception e) {
			// #tag4ignore unimportant
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// The last item is visible when first plus visible count reaches the total; e.g. items 7
		// to 9 of 10 visible gives 7 + 3 >= 10.
		if (firstVisibleItem + visibleItemCount >= totalItemCount) {

			if (mDoTheBounce < 2) {
				// Slides the list down from 65 pixels above into place with a bounce, at most
				// twice per arrival at the end.
				TranslateAnimation move = new TranslateAnimation(0, 0, -65, 0);
				BounceInterpolator bounceInter = new BounceInterpolator();
				move.setInterpolator(bounceInter);
				move.setDuration(200);
				mListView.startAnimation(move);
				mDoTheBounce++;
			}
		} else {
			mDoTheBounce = 0;
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Once the user scrolls, all pending apps are added at once in their list order and the
		// stagger chain is stopped, so scrolling never waits on the 100 ms steps.
		if (scrollState == OnScrollListener.SCROLL_STATE_FLING
				|| scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			if (mAppInfosToLoad.size() > 0) {
				mStaggerLoadingHandler.removeMessages(0);
				mAppInfos.addAll(mAppInfosToLoad);
				mAppInfosToLoad.clear();
				mAdapter.notifyDataSetChanged();
			}
		} else if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {

			// Let the clicks be detected again
			mAdapter.mDisableClick = false;

		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and rebuilt each time it opens, with addToMenu adding the About
		// entry with item id 0.
		menu.clear();
		addToMenu(menu, new int[] { Menu.NONE, Menu.FIRST });
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
		// Item ids map to actions: 0 opens About with a slide-up transition, 1 declines the terms
		// and starts this activity again, 2 runs a reset task, 3 opens the privacy page, 4 the
		// click-sensitivity dialog, and 5 and 6 debug screens.
		switch (item.getItemId()) {
		case (0): {
			intent.setClass(this, AboutActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_child_bottom,
					android.R.anim.fade_out);
			break;
		}
		case (1): {
			mApplication.declineTerms();
			intent.setClass(this, PromotionActivity.class);
			startActivity(intent);
			break;
		}
		case (2): {
			new ResetTask(mContext, this).execute();
			break;
		}
		case (3): {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(getResources().getString(R.string.privacy_url)));
			startActivity(browserIntent);
			break;
		}
		case (4): {
			createSensitivityDialog().show();
			break;
		}
		case (5): {
			intent.setClass(this, HistoryActivity.class);
			startActivity(intent);
			break;
		}
		case (6): {
			intent.setClass(this, DisplayPreferencesActivity.class);
			startActivity(intent);
			break;
		}

		default:
			break;
		}
		return true;
	}

	public void addToMenu(Menu menu, int[] items) {
		menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "About").setIcon(
				R.drawable.about);
	}

	/**
	 * Builds an indeterminate progress dialog; the two public ids choose its message, and any
	 * other id gets none.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = new ProgressDialog(PromotionActivity.this);
		dialog.setIndeterminate(true);
		switch (id) {
		case APPLICATION_LOADING_DIALOG:
			dialog.setMessage(getResources().getString(
					R.string.loading_promotions_message));
			break;
		case MANIFEST_DOWNLOADING_DIALOG:
			dialog.setMessage(getResources().getString(
					R.string.downloading_manifest_message));
			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * Rebuilds the list for the page now shown: hides and empties the list, stops any pending
	 * stagger, orders a copy of the page's related apps, keeps at most MAX_APPS_IN_LIST of them as
	 * pending, then shows the list and starts the stagger after 200 ms.
	 */
	private void clickFlipper() {
		try {
			mListView.setVisibility(View.GONE);
			mAppInfos.clear();
			mAdapter.resetClickStates();
			mStaggerLoadingHandler.removeMessages(0);
			final PromotionInfo promoInfo = (PromotionInfo) mViewFlipper
					.getCurrentView().getTag();

			// Works on a copy so promoInfo.relatedApps keeps its own order.
			ArrayList<AppInfo> randomize = new ArrayList<AppInfo>(
					promoInfo.relatedApps);
			if (mRandomCompare.containsKey(promoInfo.id)) {
				AppInfo.RandomComparator rc = mRandomCompare.get(promoInfo.id);
				Collections.sort(randomize, rc);
			} else {
				Collections.shuffle(randomize);
				AppInfo.RandomComparator rc = new AppInfo.RandomComparator(
						randomize, promoInfo.id);
				mRandomCompare.put(promoInfo.id, rc);
			}

			// With more related apps than MAX_APPS_IN_LIST, only that many from the front of the
			// ordered copy are kept; the new ArrayList detaches them from randomize.
			mAppInfosToLoad = new ArrayList<AppInfo>(randomize.subList(0,
					Math.min(PromoApplication.MAX_APPS_IN_LIST,
							promoInfo.relatedApps.size())));

			mDotView = (DotView) mViewFlipper
					.getCurrentView().findViewById(R.id.flipper_promotion_dots);
			mDotView.invalidate();
			mDotView.mViewFlipper = mViewFlipper;
			final String promoCategory = promoInfo.category;
			// Copied to a final local before the flag is cleared below, so the thread counts the
			// kind of impression this call saw.
			final boolean isFirstView = isFirstViewImpression;
			// Counts the impression and every related app on a background thread. The first call
			// counts a first impression and later calls a page impression.
			Thread t = new Thread() {
				@Override
				public void run() {
					super.run();
					try {
						if (isFirstView)
							Metrics.increment(
									Metrics.METRIC_APP_PRINT_FIRST_COUNT,
									promoInfo.id, null, promoCategory, null,
									promoInfo.title, null);
						else
							Metrics.increment(
									Metrics.METRIC_APP_PRINT_PAGE_COUNT,
									promoInfo.id, null, promoCategory, null,
									promoInfo.title, null);
						for(AppInfo app : promoInfo.relatedApps)
							Metrics.increment(
									Metrics.METRIC_RELATED_APP_ID_PRINT_COUNT,
									promoInfo.id, app.id,
									app.promotionInfo.category, app.category,
									promoInfo.title, app.title);
					} catch (Exception e) {
						// #tag4ignore unimportant
					}
				}
			};
			t.start();
			// The adapter's count is set to the full pending size before any app has reached
			// mAppInfos.
			mAdapter.mAppCount = mAppInfosToLoad != null ? mAppInfosToLoad
					.size() : 0;
			mListView.setVisibility(View.VISIBLE);
			mStaggerLoadingHandler.sendEmptyMessageDelayed(0, 200);
			mListView.requestFocus();
			// Each flip restarts first-click counting for the new page and ends first-impression
			// counting for the rest of this activity's life.
			isFirstPromotionClick = true;
			isFirstViewImpression = false;
		} catch (Exception e) {
			// #tag4ignore unimportant
		}
	}
	/**
	 * Rebuilds every flipper page from the application's promotions, sorted by the stored order or
	 * their natural order, then fills the list with the related apps of the widget-chosen page or
	 * the first page, capped at MAX_APPS_IN_LIST. It returns with the flipper empty when the
	 * promotions are missing or the first has no related apps.
	 */
	private void createViewsFromPromotions() {
		Log.d(sTag, "Notifying AppWidget of update");
		try {
			Intent intent = new Intent(PromoApplication.ACTION_WIDGET_UPDATE);
			sendBroadcast(intent);
		} catch (Exception e) {
			// #tag4ignore unimportant
		}
	
		if (mViewFlipper == null) {
			Log.d(sTag, "No view flipper");
			return;
		}
		mViewFlipper.removeAllViews();
		mAppInfos.clear();
		mAdapter.resetClickStates();

		final ArrayList<PromotionInfo> promotionInfos = mApplication.promotionInfos;
		if (promotionInfos == null || promotionInfos.isEmpty()
				|| promotionInfos.get(0) == null
				|| promotionInfos.get(0).relatedApps == null) {
			Log.w(sTag, "Failed to load promotions");
			return;
		}

		// order the promotions by the stored promotion order
		String[] orderedIds = mApplication.getPromotionOrder();
		if (orderedIds.length == 0) {
			// no stored order yet
			Collections.sort(promotionInfos);
		} else {
			PromotionInfo.RandomComparator pr = new PromotionInfo.RandomComparator(
					orderedIds);
			Collections.sort(promotionInfos, pr);
		}

		// Goes through a copy: running out of memory for an icon frees the promotions through
		// onLowMemory, which empties the list.
		for (PromotionInfo info : new ArrayList<PromotionInfo>(promotionInfos)) {
			// Each page is tagged with its promotion, which the touch handler and clickFlipper
			// read back from the current view.
			RelativeLayout inflatedView = (RelativeLayout) View.inflate(
					mContext, R.layout.flipper, null);
			inflatedView.setTag(info);
			inflatedView.setPadding(10, 0, 10, 0);
			if (info.icon != null) {
				try {
					ImageView iv = (ImageView) inflatedView
							.findViewById(R.id.flipper_promotion_icon);
					// A bitmap that does not fit in memory frees the promotion data and leaves the
					// page without an icon; undecodable bytes only log a warning.
					Bitmap bm = BitmapFactory.decodeByteArray(info.icon, 0,
							info.icon.length);
					iv.setImageBitmap(bm);
				}catch (OutOfMemoryError m) {
					onLowMemory();
				} catch (Exception e) {
					Log.w(sTag, "Promo icon invalid");
				}
			} else {
				Log.w(sTag, "Promo icon not found");
			}
			mDotView = (DotView) inflatedView
					.findViewById(R.id.flipper_promotion_dots);
			mDotView.invalidate();
			mDotView.mViewFlipper = mViewFlipper;
			mViewFlipper.addView(inflatedView);
		}

		// A widget launch carries an action of the form PROMOTION_WIDGET:<id>; e.g.
		// "PROMOTION_WIDGET:42" splits on the colon into the prefix and "42". An action with no id
		// returns before the list is filled.
		String action = this.getIntent().getAction();

		int index = 0;
		if (action != null
				&& action.startsWith("PROMOTION_WIDGET")) {
			String[] t = action.split("[:]");
			if (t.length < 2)
				return;

			String promoId = t[1];
			try {
				// Use the promo id to find the correct flipper index
				PromotionInfo key = new PromotionInfo();
				key.id = promoId;
				// indexOf matches against a key carrying only the id; when nothing matches, index
				// is -1, get throws, and the catch returns with the list empty.
				index = promotionInfos.indexOf(key);
				PromotionInfo targetInfo = promotionInfos.get(index);
				PromotionInfo currentPromotionInfo = (PromotionInfo) mViewFlipper
						.getCurrentView().getTag();

				// Steps the flipper forward until the shown page's tag equals the target, counts a
				// widget click, then fills the list with that page's related apps in stored order,
				// without clickFlipper's shuffle or staggering.
				while (!targetInfo.equals(currentPromotionInfo)) {
					mViewFlipper.showNext();
					currentPromotionInfo = (PromotionInfo) mViewFlipper
							.getCurrentView().getTag();
				}

				final String promoTitle = currentPromotionInfo.title;
				Metrics.increment(Metrics.METRIC_WIDGET_CLICK_COUNT, promoId,
						promoTitle, null);
				this.mAppInfos.addAll(currentPromotionInfo.relatedApps.subList(
						0,
						Math.min(PromoApplication.MAX_APPS_IN_LIST,
								promotionInfos.get(index).relatedApps.size())));
			} catch (Exception e) {
				//#tag4ignore
				return;
			}
		} else {
			// Without a widget id, the first promotion's apps fill the list directly rather than
			// through the stagger handler.
			if (index >= promotionInfos.size())
				return;

			this.mAppInfos.addAll(promotionInfos.get(index).relatedApps
					.subList(0, Math.min(PromoApplication.MAX_APPS_IN_LIST,
							promotionInfos.get(index).relatedApps.size())));
		}
		mAdapter.mAppCount = mAppInfos.size();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Offers click times from 100 to 220 ms in 15 ms steps. The checked row is (time - 100) / 15,
	 * so 145 ms checks row 3; picking row i stores 100 + 15 * i at once, and since the dialog
	 * cannot be cancelled, OK is the way to close it.
	 */
	private Dialog createSensitivityDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Choose sensitivity of clicks in milliseconds");
		final CharSequence[] items = { "100", "115", "130", "145", "160",
				"175", "190", "205", "220" };

		int checkedItem = (int) (mApplication.getTimeOfClicks() - 100) / 15;
		builder.setSingleChoiceItems(items, checkedItem,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						long time = 100 + 15 * item;
						mApplication.setTimeOfClicks(time);
					}
				});
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.setCancelable(false);
		return builder.create();
	}

}
