/*
 * Saves the updateUrl extra in SettingsStore and, when isGooglePlay is true, opens the saved URL
 * with an ACTION_VIEW intent.
 */
package antivirus2018.booster.cleaner.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import antivirus2018.booster.cleaner.manager.SettingsStore;

public class UpdateActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        String updateUrl = intent.getStringExtra("updateUrl");
        boolean isGooglePlay = intent.getBooleanExtra("isGooglePlay", false);

        SettingsStore.setString("notification_update_url", updateUrl);

        if (isGooglePlay) {
            Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(SettingsStore.getString("notification_update_url", "")));
            launchIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing the component and selector and adding CATEGORY_BROWSABLE leave the system
            // to resolve the URL to a browsable handler. setFlags replaces all flags with just
            // NEW_TASK, which a receiver context needs to start an activity.
            launchIntent.setComponent(null);
            launchIntent.setSelector(null);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        }

    }
}
