/*
 * Keeps the installed-package cache in step with install and removal broadcasts, then posts the
 * package name on EventBus: removals as a TextHolder, additions as a StringHolder.
 */
package antivirus2018.booster.cleaner.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import antivirus2018.booster.cleaner.manager.InstalledAppManager;
import antivirus2018.booster.cleaner.model.event.StringHolder;
import antivirus2018.booster.cleaner.model.event.TextHolder;
import de.greenrobot.event.EventBus;

public class PackageChangeReceiver extends BroadcastReceiver {
    public PackageChangeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            //移除缓存中的包名
            String packageName = intent.getDataString().split(":")[1];
            // The cache is updated before the post, so subscribers that read the cache already see
            // the change.
            InstalledAppManager.getInstance().removePackageInfo(packageName);
            TextHolder holder = new TextHolder();
            holder.text = packageName;
            EventBus.getDefault().post(holder);
        }
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            // Data "package:com.example.app" splits on the colon into "com.example.app" at index
            // 1.
            String packageName = intent.getDataString().split(":")[1];
            StringHolder holder = new StringHolder();
            holder.value = packageName;
            InstalledAppManager.getInstance().addPackageInfo(context, holder.value);
            EventBus.getDefault().post(holder);
        }
    }
}
