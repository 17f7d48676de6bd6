/*
 * Shows a guide layout over a transparent window with one confirm view; confirming or pressing
 * back just dismisses it, with no callback and no saved state.
 */
package antivirus2018.booster.cleaner.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.avasto.antivirus.R;

public class SettingGuideDialog extends AlertDialog implements View.OnClickListener {

    public SettingGuideDialog(Context context) {
        super(context, R.style.Transparent); // 设置窗口背景
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setWindowAnimations(R.style.dialog_animation); // 设置窗口弹出动画
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_setting_guide_authority);

        findViewById(R.id.tv_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_confirm:
                dismiss();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }

}
