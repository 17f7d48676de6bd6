/*
 * Shows a full-screen charging page from ChargingPageView inside a scroll view that the user
 * swipes up to dismiss. onCreate builds the page and registers a broadcast receiver and EventBus,
 * and onDestroy undoes both; onResume hides the system bars and resumes the page. A touch listener
 * decides which gestures may scroll, and a scroll listener drives the unlock animation: on release
 * it either slides the view away and finishes, or snaps back to the top. A finish broadcast or a
 * LongPressFlag with longPress false also closes the screen.
 */
package antivirus2018.booster.cleaner.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import antivirus2018.booster.cleaner.common.DensityUtil;
import antivirus2018.booster.cleaner.common.LanguageManager;
import antivirus2018.booster.cleaner.diagnostics.AppLog;
import antivirus2018.booster.cleaner.diagnostics.CallerTrace;
import antivirus2018.booster.cleaner.ui.charging.ChargingPageView;
import antivirus2018.booster.cleaner.model.event.LongPressFlag;
import antivirus2018.booster.cleaner.model.event.ScreenOnEvent;
import antivirus2018.booster.cleaner.task.TaskScheduler;
import antivirus2018.booster.cleaner.view.ObservableScrollView;

import com.avasto.antivirus.R;

import de.greenrobot.event.EventBus;

public class QuickChargingActivity extends BaseActivity{

	private ChargingPageView chargeView;
	private LinearLayout rootLayout;
	private FinishReceiver finishReceiver = new FinishReceiver();
	/**
	 * True while the current gesture began in the bottom 72dp strip; set on ACTION_DOWN and
	 * cleared on release or cancel.
	 */
	private boolean touchInProgress;
	private ObservableScrollView scrollView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quickcharge_screensaver);
		initViews();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action_finish_quick_charging");
		// Registered for the whole life of the activity; onDestroy unregisters it before calling
		// super.
		registerReceiver(finishReceiver, intentFilter);
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only logs the class and caller name; a new intent does not rebuild the page.
		AppLog.d("memory_detect", getClass().getName() + "-"
				+ CallerTrace.getCallerMethodName());
	}
	@Override
	protected void onResume(){
		super.onResume();
		// Any failure while hiding the bars is ignored so that the page still resumes.
		try {
			hideSystemUiBarFromView(getWindow().getDecorView());
		} catch (Exception e) {

		}
		chargeView.pageOnResume();

	}

	private void initViews() {
		String lan = LanguageManager.get().getLanguage();
		int charingLayRes;
		// Turkish gets its own layout; every other language uses the default one.
		if(lan.equals("tr")){
			charingLayRes = R.layout.layout_quick_charging_page_tr;
		}else {
			charingLayRes = R.layout.layout_quick_charging_page;
		}
		chargeView = new ChargingPageView(this, charingLayRes, false);

			rootLayout = findViewById(LinearLayout.class, R.id.layout_root);
			// The page gets exactly the screen height, which sets how far the scroll view can
			// carry it upward.
			rootLayout.addView(chargeView.getView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.getScreenHeight()));


			scrollView = findViewById(ObservableScrollView.class,
					R.id.layout_scroll);
			scrollView.setSmoothScrollingEnabled(true);
			scrollView
					.setScrollViewListener(new ObservableScrollView.ScrollViewListener() {

						@Override
						public void onScrollChanged(ObservableScrollView scrollView,
								int l, int t, int oldl, int oldt,
								MotionEvent event, int scrollStatus) {
							// Scroll changes that come without a MotionEvent are ignored.
							if (event != null) {
								switch (event.getAction()) {
									case MotionEvent.ACTION_DOWN:

										break;
									case MotionEvent.ACTION_UP:
									case MotionEvent.ACTION_CANCEL:

										// Releasing at 100dp or more with STATUS_UP slides
										// the view out and finishes at animation end. Otherwise it
										// snaps back to the top and resets the unlock animation to
										// 0.
										if (t >= DensityUtil.dp2Px(100)
												&& ObservableScrollView.STATUS_UP == scrollStatus) {
											// Moves the view by the distance still on screen: a
											// height of 1920px and t of 400px gives -1520px over
											// 300 ms, and fillAfter keeps it there until
											// onAnimationEnd calls finish.
											Animation anim = new TranslateAnimation(
													0, 0, 0, -(QuickChargingActivity.this.scrollView
													.getHeight() - t));
											anim.setDuration(300);
											anim.setFillAfter(true);
											anim.setAnimationListener(
													new Animation.AnimationListener() {

														@Override
														public void onAnimationStart(
																Animation animation) {
														}

														@Override
														public void onAnimationRepeat(
																Animation animation) {
														}

														@Override
														public void onAnimationEnd(
																Animation animation) {
															finish();
														}
													});
											QuickChargingActivity.this.scrollView.clearAnimation();
											QuickChargingActivity.this.scrollView.startAnimation(anim);
											// The wave view is switched off while the page slides
											// away.
											chargeView.enableWaveView(false);
										} else {
											// The snap-back is queued on the UI thread, and the
											// unlock animation is reset to its start so it matches
											// the top position.
											TaskScheduler.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													QuickChargingActivity.this.scrollView.smoothScrollTo(0, 0);
													chargeView.doUnlockAnimation(0);
												}
											});

										}
										break;
									case MotionEvent.ACTION_MOVE:
										// While dragging, the unlock animation follows the scroll
										// offset t.
										chargeView.doUnlockAnimation(t);
										break;
								}
							}
						}
					});
			scrollView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// For ACTION_DOWN and ACTION_MOVE the listener returns true, consuming the
					// event, unless the gesture began in the bottom zone; so only drags started
					// near the bottom scroll the view.
					boolean touchUp = false;
					// Any touch first closes an open menu.
					if (chargeView.isMenuShowed()) {
						chargeView.hideMenu();
					}
					switch (event.getAction()) {

						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL: {
							touchUp = touchInProgress;
							touchInProgress = false;
							break;
						}
						case MotionEvent.ACTION_DOWN:
							// Only the first DOWN of a gesture sets the flag; at a screen height
							// of 1920px and density 3, 72dp is 216px, so the zone starts at y
							// 1704.
							if (!touchInProgress) {
								touchInProgress = event.getY() >= DensityUtil
										.getScreenHeight()
										- DensityUtil.dp2Px(72);
							}
					}
					// On ACTION_UP or ACTION_CANCEL this returns false only for a gesture that began
					// in the bottom zone, so the scroll view gets the release.
					return event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL ? !touchUp
							: !touchInProgress;
				}
			});
		}

	public void hideSystemUiBarFromView(View view) {
		try {
			int uiOptions = view.getSystemUiVisibility();
			// If the sticky-immersive bit is already set, the flags were applied before, and the
			// method returns without changing them.
			boolean isHidden = (uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions;
			if (isHidden)
				return;
			// The new flags are ORed onto the current value so existing bits stay; the
			// hide-navigation, fullscreen and sticky bits are added only on API levels that
			// support them.
			int newUiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LOW_PROFILE) | uiOptions;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				newUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			}
			view.setSystemUiVisibility(newUiOptions);
		} catch (Exception e) {
		}
	}



	public void onEventMainThread(ScreenOnEvent event){
	}
	public void onEventMainThread(LongPressFlag event){
		// A LongPressFlag with longPress true leaves the screen open.
		if(!event.longPress){
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(finishReceiver);
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back goes to the page, and super is not called, so pressing back does not finish the
		// activity directly.
		if(chargeView != null) {
			chargeView.onBackPressed();
		}
	}

	class FinishReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any broadcast with the "action_finish_quick_charging" action closes the screen.
			finish();
		}
	}
}
