/*
 * Base for pages shown in a ViewPager: the constructor inflates the page layout and keeps the
 * activity only through a WeakReference. Setup happens once in setUpListeners, either during
 * construction or on the first initLazy call. It ties EventBus registration to the root view's
 * window attachment and posts doInit to the UI thread, after which didInit returns true.
 * Subclasses supply doInit and may override the empty visibility, resume, pause, back and event
 * hooks.
 */
package antivirus2018.booster.cleaner.page.base;

import android.app.Activity;
import android.view.View;
import android.view.View.OnAttachStateChangeListener;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import antivirus2018.booster.cleaner.diagnostics.AppLog;
import antivirus2018.booster.cleaner.diagnostics.CallerTrace;
import antivirus2018.booster.cleaner.model.event.EventMessage;
import antivirus2018.booster.cleaner.task.TaskScheduler;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

/**
 * Abstract single page in a ViewPager.
 */
public abstract class AbstractPage {
	/** The view corresponding to this page */
	private ViewGroup rootView;
	/**
	 * Held weakly so the page does not keep its activity alive; get() returns null once the
	 * activity is collected.
	 */
	protected WeakReference<Activity> activityRef;
	private int layoutId;
	private boolean initialized;
	private boolean listenersSet;
	protected boolean visible = false;

	public AbstractPage(Activity activityParam, int pageResId, boolean lazyInit) {
		super();

		activityRef = new WeakReference<Activity>(activityParam);
		layoutId = pageResId;
		rootView = (ViewGroup) activityRef.get().getLayoutInflater().inflate(layoutId, null);

		if (!lazyInit) {
			this.setUpListeners();
		}

        AppLog.d("memory_detect", getClass().getName() + "-" + CallerTrace.getCallerMethodName());
    }

	public View getView() {
		return rootView;
	}

	public View findViewById(int resId) {
		return rootView.findViewById(resId);
	}

	public void bindClick(int id, OnClickListener listener) {
		View v = findViewById(id);
		v.setOnClickListener(listener);
	}

	public void bindClicks(int[] viewIds, OnClickListener listener) {
		for (int id : viewIds) {
			bindClick(id, listener);
		}
	}

	/**
	 * Returns null when the id is absent; the cast is unchecked, so a wrong class appears as a
	 * ClassCastException where the caller assigns the result.
	 */
	protected <T extends View> T findViewById(Class<T> classType, int id) {
		View view = findViewById(id);

		if (null == view) {
			return null;
		}

		return (T) view;
	}

	public boolean didInit() {
		return initialized;
	}

	/**
	 * listenersSet makes setup run at most once, so initLazy after a non-lazy construction does
	 * nothing.
	 */
	public void initLazy() {
		if (!listenersSet) {
			this.setUpListeners();
		}
	}

	private void setUpListeners() {
		listenersSet = true;
		// The page is registered with EventBus only while its root view is attached to a window.
		// Attach calls onShown and detach calls onHide; a root already attached is shown now.
		rootView.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				AbstractPage.this.onShown();
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				AbstractPage.this.onHide();
			}
		});
		if (rootView.isAttachedToWindow()) {
			this.onShown();
		}

		// Posted with zero delay, so doInit runs after the current call returns, and initialized
		// turns true only once doInit completes.
		TaskScheduler.scheduleTaskOnUiThread(0, new Runnable() {
			@Override
			public void run() {
				AbstractPage.this.doInit();
				initialized = true;
			}
		});
	}

	protected abstract void doInit();

	protected void finalize() throws Throwable {
		super.finalize();

        AppLog.d("memory_detect", getClass().getName() + "-" + CallerTrace.getCallerMethodName());
	}

	public boolean onBackPressed() {
		return false;
	}

	public void becomeVisible() {
		visible = true;
	}

	public void becomeInVisible() {
		visible = false;
	}

	public void onDestroy() {
	}

	protected void onShown() {
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	protected void onHide() {
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	public void onEventAsync(EventMessage msg) {
	}

	public void pageOnResume() {
	}

	public void pageOnPause() {
	}
}
