/*
 * Shows per-app network speeds and the current connection name, and opens an app's detail page
 * when its row is tapped. onCreate builds the banner and list, starts a background load through
 * NetworkDataManager, and registers on EventBus. The load result, and any later AppGroup event,
 * replaces items and the two speed totals; refreshSpeedText and onListDataChanged then redraw the
 * screen. NetworkItem events rewrite the connection label, which starts out from an intent extra.
 * A stored package name, cleared in init once it is 30 minutes old, marks one app's action button
 * red.
 */
package antivirus2018.booster.cleaner.activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import antivirus2018.booster.cleaner.ads.AdController;
import antivirus2018.booster.cleaner.ads.NativeAdConfig;
import antivirus2018.booster.cleaner.common.Analytics;
import antivirus2018.booster.cleaner.common.DensityUtil;
import antivirus2018.booster.cleaner.common.IntentFactory;
import antivirus2018.booster.cleaner.common.NetworkTypeNames;
import antivirus2018.booster.cleaner.common.NetworkUtil;
import antivirus2018.booster.cleaner.common.NumberFormatUtil;
import antivirus2018.booster.cleaner.common.PackageUtils;
import antivirus2018.booster.cleaner.common.ResourceUtil;
import antivirus2018.booster.cleaner.common.SpeedFormatUtils;
import antivirus2018.booster.cleaner.diagnostics.AppLog;
import antivirus2018.booster.cleaner.manager.HotDotManager;
import antivirus2018.booster.cleaner.manager.NetworkDataManager;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.model.event.AppGroup;
import antivirus2018.booster.cleaner.model.event.NetworkItem;
import antivirus2018.booster.cleaner.model.pojo.SelectableItem;
import antivirus2018.booster.cleaner.task.TaskScheduler;
import antivirus2018.booster.cleaner.view.ViewFinder;

import com.avasto.antivirus.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkStatusActivity extends BaseActivity {

	private TextView downUnitView;
	public TextView downView;
	private TextView upUnitView;
	public TextView upView;
	public ListView blockList;
	/**
	 * Replaced wholesale by each load or AppGroup event and never edited in place here; an adapter
	 * shows whichever list was current when that adapter was built.
	 */
	public ArrayList<SelectableItem> items = new ArrayList();
	public TextView networkNameView;
	public NetworkSpeedAdapter adapter;
	/**
	 * Set only by the load result or an AppGroup event; refreshSpeedText shows it as a size per
	 * second.
	 */
	private long totalDownBytes;
	private long totalUpBytes;
	private AdController adManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_network_status);
		iniAdsBanner();
		init();

		// The isRegistered check stops a second register call on the same instance, and onDestroy
		// mirrors it with its own check before unregistering.
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);
	}

	public void iniAdsBanner(){
		AdView mAdView = findViewById(R.id.bannerAdView);

		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().unregister(this);
	}


	@Override
	public void onBackPressed() {
		exitScreen();
	}

	private void exitScreen() {
		// The back destination opens only when MainActivity is not active and shouldBackToMain
		// agrees; this page finishes in every case.
		if (!MainActivity.isActive && shouldBackToMain()) {
			startActivity(HotDotManager.getBackDestIntent(this));
		}
		finish();
		// Closes the timed analytics event named by this string after finish has been requested.
		Analytics.endTimedEvent("结果页停留时间");

	}

	public void init() {
		long currentTime = System.currentTimeMillis();
		// The default of 0 makes a missing timestamp count as expired, so the check below clears
		// the stored package.
		long lastHigherNetWorkNotiTime = SettingsStore.getLong("last_high_network_use_time", 0L);
		// 1800000 ms is 30 minutes; a timestamp from 31 minutes ago clears the stored high-use
		// package, so getView paints no row red, and resets the time to 0.
		if (currentTime - lastHigherNetWorkNotiTime >= 1800000L) {
			SettingsStore.setString("network_high_use_package_name", "");
			SettingsStore.setLong("last_high_network_use_time", 0L);
		}
		setPageTitle(R.string.page_network);
		networkNameView = findViewById(R.id.tv_network_name);

		// This first adapter wraps the initially empty list; onListDataChanged swaps in a new
		// adapter once data arrives.
		adapter = new NetworkSpeedAdapter(NetworkStatusActivity.this, this.items);
		downView = findViewById(R.id.tv_network_down);
		upView = findViewById(R.id.tv_network_up);
		downUnitView = findViewById(R.id.tv_network_down_unit);
		upUnitView = findViewById(R.id.tv_network_up_unit);
		blockList = findViewById(R.id.block_list);
		blockList.setAdapter(adapter);

		// The controller works on the window's decor view, refreshes every 300000 ms (five
		// minutes) and does not refresh when the ad is clicked.
		adManager = new AdController(new AdViewHolder(getWindow().getDecorView(), "",
				"YOUR_ADMOB_AD_UNIT_ID", 0, "", true));
		adManager.setRefreshInterval(300000L);
		adManager.setRefreshWhenClicked(false);

		adManager.refreshAD();

		loadNetworkData();

	}



	/**
	 * The list is fetched off the UI thread, then applied inside runOnUiThread because the totals
	 * and list views may only change there.
	 */
	private void loadNetworkData() {
		TaskScheduler.run(new Runnable() {
			@Override
			public void run() {
				final ArrayList<SelectableItem> list = NetworkDataManager.instance().getShowList();
				TaskScheduler.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							NetworkStatusActivity.this.items = list;
							// The totals restart at zero on each load. The download total adds
							// each item's downSpeed and the upload total adds each item's upSpeed,
							// the same fields each row shows.
							NetworkStatusActivity.this.totalDownBytes = NetworkStatusActivity.this.totalUpBytes = 0;
							for(SelectableItem item : items) {
								totalDownBytes += item.downSpeed;
								totalUpBytes += item.upSpeed;
							}
							NetworkStatusActivity.this.refreshSpeedText();
							NetworkStatusActivity.this.onListDataChanged();
						} catch (Exception e) {
							if (list != null && items != null) {
							}
						}
					}
				});
			}
		});

		// Runs at once, before the background fetch returns, so the label shows the intent's extra
		// until a NetworkItem event replaces it.
		networkNameView.setText(getIntent().getCharSequenceExtra("network_currnet_status"));
	}

	public void onListDataChanged() {
		// A fresh adapter is built on every change instead of notifying the old one; it is
		// attached only when items is non-null, so a null list leaves the previous adapter on
		// screen.
		adapter = new NetworkSpeedAdapter(NetworkStatusActivity.this, items);

		if (items != null) {
			blockList.setAdapter(adapter);
		}
	}

	private void refreshSpeedText() {
		// Each call gives a pair: index 0 is the number and index 1 the unit, to which "/s" is
		// added to show a rate.
		String[] downs = NumberFormatUtil.formatSizeByteToArray(this, totalDownBytes, true);
		String[] ups = NumberFormatUtil.formatSizeByteToArray(this, totalUpBytes, true);

		downView.setText(downs[0]);
		downUnitView.setText(downs[1] + "/s");
		upView.setText(ups[0]);
		upUnitView.setText(ups[1] + "/s");
	}


	public class NetworkSpeedAdapter extends BaseAdapter {

		private ArrayList<SelectableItem> items;

		public NetworkSpeedAdapter(Context context, ArrayList<SelectableItem> items) {
			this.items = items;
		}

		public int getCount() {
			// A null list reports zero rows, so the ListView draws nothing instead of failing.
			return items != null ? items.size() : 0;
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Click listeners are attached only when a row is first inflated and stay with it when
			// recycled, so they read the row's position from the view tag, which is set again on
			// every bind below.
			if (convertView == null) {
				convertView = LayoutInflater.from(NetworkStatusActivity.this).inflate(R.layout.layout_network_speed_item, null);
				ViewFinder.get(convertView, R.id.id_netspeed_item).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The tag holds the boxed position set in getView; the cast unboxes it to
						// look up the row's item.
						SelectableItem item = (SelectableItem) getItem((int) v.getTag());
						AppLog.d("speed", "item: " + item.name);
						IntentFactory.showAppDetailPage(NetworkStatusActivity.this, 2, item.name, false, "App详情页-从实时网络进入");
					}
				});
				ViewFinder.get(convertView, R.id.tv_action).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SelectableItem item = (SelectableItem) getItem((int) v.getTag());

						IntentFactory.showAppDetailPage(NetworkStatusActivity.this, 2, item.name, false, "App详情页-从实时网络进入");
					}
				});
			}

			// The item's name is a package name, used to load the icon and the app label; both
			// speeds go through SpeedFormatUtils.
			SelectableItem item = (SelectableItem) getItem(position);
			((ImageView) ViewFinder.get(convertView, R.id.id_netspeed_icon)).setImageDrawable(PackageUtils.getPackageIcon(item.name));
			((TextView) ViewFinder.get(convertView, R.id.id_netspeed_title)).setText(PackageUtils.getNameByPackage(item.name));
			((TextView) ViewFinder.get(convertView, R.id.id_netspeed_down_speed)).setText(SpeedFormatUtils.speedToString(item.downSpeed));
			((TextView) ViewFinder.get(convertView, R.id.id_netspeed_up_speed)).setText(SpeedFormatUtils.speedToString(item.upSpeed));

			// Red marks the package stored as the high-use app; every other row, including all
			// rows after init clears the stored name, gets the green button.
			if (item.name.equals(SettingsStore.getString("network_high_use_package_name", ""))) {
				ViewFinder.get(convertView, R.id.tv_action).setBackgroundResource(R.drawable.btn_red_selector_round4dp);
			} else {
				ViewFinder.get(convertView, R.id.tv_action).setBackgroundResource(R.drawable.btn_green_ff00c858_selector_round4dp);
			}

			ViewFinder.get(convertView, R.id.id_netspeed_item).setTag(position);
			ViewFinder.get(convertView, R.id.tv_action).setTag(position);
			return convertView;
		}
	}


	/**
	 * Adjusts the native ad layout for this page: 16dp of padding on each side and a width reduced
	 * by 16dp.
	 */
	private class AdViewHolder extends NativeAdConfig {

		public AdViewHolder(View rootView, String fbKey, String admobKey, int admobType,
				String tag, boolean banner) {
			super(rootView, fbKey, admobKey, admobType, tag, banner);
		}

		@Override
		public void onRefreshClicked() {
			adManager.forceRefreshAD(true);
		}

		@Override
		public int getAdmobWidth() {
			return super.getAdmobWidth() - DensityUtil.dp2Px(16);
		}

		@Override
		public int getAdViewPaddingLeft() {
			return DensityUtil.dp2Px(16);
		}

		@Override
		public int getAdViewPaddingRight() {
			return DensityUtil.dp2Px(16);
		}

		@Override
		public void onAdShow() {
			super.onAdShow();
			// The bottom separator is made visible only once an ad has been shown.
			NetworkStatusActivity.this.findViewById(R.id.ad_separator_bottom).setVisibility(View.VISIBLE);
		}

		@Override
		public void onAdClicked(boolean enabled) {

		}
	}



	/**
	 * The list is cloned, so later changes to the event's ArrayList do not reach the adapter.
	 * Download takes totalDownSpeed and upload takes totalUpSpeed.
	 */
	public void onEventMainThread(AppGroup list) {
		AppLog.d("Speedxx", "OnNetworkSpeedDataUpdated: " + list.totalUpSpeed + " " + list.totalDownSpeed);
		this.items = (ArrayList<SelectableItem>) list.apps.clone();
		this.totalDownBytes = list.totalDownSpeed;
		this.totalUpBytes = list.totalUpSpeed;
		this.refreshSpeedText();
		// Unlike loadNetworkData, the totals come from the event itself instead of being summed
		// over the rows.
		this.onListDataChanged();
	}

	public void onEventMainThread(NetworkItem event) {
		// The label follows the connect-state string; states not listed here leave it unchanged.
		switch (event.getNetworkConnectType()) {
			case "connecting":
				networkNameView.setText(ResourceUtil.getString(R.string.connect_network));
				break;
			case "scaning":
				networkNameView.setText(ResourceUtil.getString(R.string.scanning));
				break;
			case "connected":
				// A "connected" event whose info reports no connection shows the failure text
				// instead of a network name.
				if (!event.getInfo().isConnected()) {
					networkNameView.setText(ResourceUtil.getString(R.string.connect_fail_network));
					break;
				}
				// Wi-Fi shows the event's title; any other type shows a name looked up from the
				// type through NetworkUtil.
				if (event.getNetworkType() == ConnectivityManager.TYPE_WIFI) {
					networkNameView.setText(event.getTitle());
				} else {
					networkNameView.setText(NetworkUtil.getNetWorkTypeName(this, event.getNetworkType()));
				}
				break;
			case "default":
				// The "default" state looks the type up in the static NetworkTypeNames map and
				// falls back to the disconnected text when the type is absent.
				if (NetworkTypeNames.names.containsKey(event.getNetworkType())) {
					networkNameView.setText(NetworkTypeNames.names.get(event.getNetworkType()));
				} else {
					networkNameView.setText(R.string.network_disconnect);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Returns the text between the first and last double quote, so "\"Home\"" gives Home; with no
	 * quote pair, group throws IllegalStateException, which is caught, and the input comes back
	 * unchanged.
	 */
	public static String extractSSIDString(String ssid) {
		try {
			Pattern p = Pattern.compile("\"(.*)\"");
			Matcher m = p.matcher(ssid);
			m.find();
			ssid = m.group(1);
		} catch (IllegalStateException e) {} catch (Throwable e) {}
		return ssid;
	}
}
