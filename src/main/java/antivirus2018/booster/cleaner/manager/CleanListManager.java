/*
 * Returns the cleanable apps from MemoryCleaner, minus each item whose entry in
 * SettingsStore.runningProcessMap has the same value as the item. Each call fetches a new list and
 * stores it in cleanList before filtering.
 */
package antivirus2018.booster.cleaner.manager;

import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.model.pojo.ConfigItem;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CleanListManager implements ApplicationEx.AppCloseListener {
	private ApplicationEx app;
	private static CleanListManager instance = null;

	public static CleanListManager getInstance() {
		if (instance == null) {
			synchronized (CleanListManager.class) {
				if (instance == null) {
					instance = new CleanListManager();
				}
			}
		}
		return instance;
	}

	private List<ConfigItem> cleanList;

	public CleanListManager() {
		app = ApplicationEx.getInstance();

	}

	@Override
	public void onAppClose() {

	}

	public static Set<ConfigItem> pendingCleanSet = new HashSet<ConfigItem>();

	public List<ConfigItem> getCleanList() {
		cleanList = MemoryCleaner.getInstance().getCanCleanList(true, true);
		// Walks backwards so a removal does not shift the items still to be visited.
		for (int i = cleanList.size() - 1; i >= 0; i--) {
			ConfigItem item = cleanList.get(i);
			if (SettingsStore.runningProcessMap.containsKey(item.name)) {
				if (SettingsStore.runningProcessMap.get(item.name).value == item.value) {
					cleanList.remove(item);
				}
			}
		}
		return cleanList;
	}
}
