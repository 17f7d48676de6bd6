/*
 * Asks the user to confirm turning quick charging off. The OK button tells the listener, writes
 * false under the quick_charging_enable setting and logs an analytics event between its own start
 * and end session calls; the cancel button only tells the listener. Both buttons then dismiss and
 * clear the listener, while a cancel through the platform, such as a back press, only reports
 * onCancel.
 */
package antivirus2018.booster.cleaner.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.common.Analytics;
import antivirus2018.booster.cleaner.manager.SettingsStore;

import com.avasto.antivirus.R;

public class QuickChargingDisableDialog extends Dialog implements
        DialogInterface.OnCancelListener, View.OnClickListener {

    private QuickChargingListener listener;
    Context context;
    public interface QuickChargingListener {
        void onCancel();

        void onOK();
    }

    public QuickChargingDisableDialog(Context context) {
        super(context, R.style.ProcessCleanDialog);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setWindowAnimations(R.style.dialog_animation); // 设置窗口弹出动画
        this.context = context;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_quick_charging_disable_menu);
        findViewById(R.id.cancel_button).setOnClickListener(this);
        findViewById(R.id.ok_button).setOnClickListener(this);
        setOnCancelListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_button:
                if (listener != null) {
                    listener.onCancel();
                }
                // Buttons call dismiss rather than cancel, so the cancel listener below does not
                // fire and onCancel reaches the listener only once.
                dismiss();
                listener = null;
                break;
            case R.id.ok_button:
                if (listener != null) {
                    listener.onOK();
                }
                // The setting is written whether or not a listener is set.
                SettingsStore.setBoolean("quick_charging_enable", false);
                Analytics.onStartSession(ApplicationEx.getInstance());
                Analytics.logEvent("SmartLock关闭-充电界面");
                Analytics.onEndSession(ApplicationEx.getInstance());
                dismiss();
                listener = null;
                break;

        }
    }

    public void setListener(QuickChargingListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reached when the dialog is canceled, for example by a back press, since a Dialog is
        // cancelable by default and this class never changes that.
        if (listener != null) {
            listener.onCancel();
        }
    }
}
