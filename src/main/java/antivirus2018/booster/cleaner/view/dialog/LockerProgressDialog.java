/*
 * Shows one of three panels, progress, failure or success, for sending an email, plus an address
 * line set by setDialogEmail. showStatus hides all three panels and then shows the one matching
 * the state; a value other than the three constants leaves all of them hidden. Both onCreate and
 * each show start on the progress panel, and the confirm button or a back press simply dismisses.
 */
package antivirus2018.booster.cleaner.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import antivirus2018.booster.cleaner.manager.FontManager;

import com.avasto.antivirus.R;

public class LockerProgressDialog extends AlertDialog implements View.OnClickListener {
	public static int STATE_PROGRESS = 1;
	public static int STATE_FAIL = 2;
	public static int STATE_SUCCESS = 3;

	public LockerProgressDialog(Context context) {
		super(context, R.style.ShortcutDialog);
		getWindow().setWindowAnimations(R.style.dialog_animation); // 设置窗口弹出动画
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_locker_progress);

		FontManager.setFontTypeTransation(getWindow().getDecorView(), new int[] { R.id.tv_locker_success_title,
				R.id.tv_locker_error_title, R.id.tv_locker_progress_title, R.id.tv_locker_error_des });
		findViewById(R.id.set_security_email_Confirm).setOnClickListener(this);
		showStatus(STATE_PROGRESS);
	}

	@Override
	public void show() {
		// super.show runs onCreate on the first call, so the views exist for the lookups after it;
		// resetting to progress here means a reused dialog never reopens on the previous fail or
		// success panel.
		super.show();
		findViewById(R.id.layout_locker_email_send_fail).setVisibility(View.GONE);
		findViewById(R.id.layout_locker_email_send_progress).setVisibility(View.GONE);
		findViewById(R.id.layout_locker_email_send_success).setVisibility(View.GONE);
		showStatus(STATE_PROGRESS);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.set_security_email_Confirm:
				dismiss();
				break;
		}
	}

	/**
	 * Like showStatus, this needs the content view, so call it only after the dialog has been
	 * shown.
	 */
	public void setDialogEmail(String emailStr) {
		((TextView) findViewById(R.id.tv_locker_dialog_email)).setText(emailStr);
	}

	public void showStatus(int state) {
		findViewById(R.id.layout_locker_email_send_fail).setVisibility(View.GONE);
		findViewById(R.id.layout_locker_email_send_progress).setVisibility(View.GONE);
		findViewById(R.id.layout_locker_email_send_success).setVisibility(View.GONE);

		if (state == STATE_FAIL) {
			findViewById(R.id.layout_locker_email_send_fail).setVisibility(View.VISIBLE);
		} else if (state == STATE_PROGRESS) {
			findViewById(R.id.layout_locker_email_send_progress).setVisibility(View.VISIBLE);
		} else if (state == STATE_SUCCESS) {
			findViewById(R.id.layout_locker_email_send_success).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		this.dismiss();
	}
}
