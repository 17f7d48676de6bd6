package antivirus2018.booster.cleaner.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import antivirus2018.booster.cleaner.activity.AppDetailActivity;

/**
 * Intents that open the app's own screens. From a context that is no Activity (a service, a receiver, the
 * Application) the screen opens in a new task.
 */
public class IntentFactory {

    public static Intent createActivityStartIntent(Context context, Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Also names where the screen was opened from, as the "parent_type" extra the screens read.
     */
    public static Intent createActivityStartIntentWithFrom(Context context, Class<?> activityClass, String from) {
        Intent intent = createActivityStartIntent(context, activityClass);
        intent.putExtra("parent_type", from);
        return intent;
    }

    /**
     * Opens AppDetailActivity for a package: type 1 battery, 2 network, 3 CPU.
     */
    public static void showAppDetailPage(Context context, int detailType, String packageName, boolean isSystem, String from) {
        Intent intent = createActivityStartIntentWithFrom(context, AppDetailActivity.class, from);
        intent.putExtra("detail_type", detailType);
        intent.putExtra("package_name", packageName);
        intent.putExtra("is_system", isSystem);
        context.startActivity(intent);
    }
}
