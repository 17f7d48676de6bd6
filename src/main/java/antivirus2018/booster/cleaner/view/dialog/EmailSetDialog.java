/*
 * Asks for an email address twice and saves it in LockerPrefs once both entries are a valid, equal
 * address, then closes. Callers set a listener and a data string before showing; on success that
 * string is handed back through onEmailSetSuc, and in COVER_VIEW mode a ViewHolder event carrying
 * null is also posted on the default EventBus. Any failed check shows a toast and leaves the
 * dialog open.
 */
package antivirus2018.booster.cleaner.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.common.StringUtils;
import antivirus2018.booster.cleaner.common.ToastUtil;
import antivirus2018.booster.cleaner.common.ResourceUtil;
import antivirus2018.booster.cleaner.manager.FontManager;
import antivirus2018.booster.cleaner.model.event.ViewHolder;
import de.greenrobot.event.EventBus;
import thirdparty.locker.util.LockerPrefs;

import com.avasto.antivirus.R;

public class EmailSetDialog extends AlertDialog implements View.OnClickListener {
	
	public enum EmailDialogMode {
		NORMAL, COVER_VIEW
	}
	
	public interface EmailSetListener {
		void onEmailSetSuc(String data);
	}

	private EmailSetListener listener;
	private String data;

	private EmailDialogMode mode = EmailDialogMode.NORMAL;

	public EmailSetDialog(Context context) {
		super(context, R.style.ShortcutDialog);
		getWindow().setWindowAnimations(R.style.dialog_animation); // 设置窗口弹出动画
	}

	public void setListener(EmailSetListener listener) {
		this.listener = listener;
	}

	public void setData(String data) {
		this.data = data;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_locker_email);
		findViewById(R.id.set_security_email_Confirm).setOnClickListener(this);
		FontManager.setFontTypeTransation(getWindow().getDecorView(), new int[] {
				R.id.set_security_email_Confirm });
	}

	public void setmMode(EmailDialogMode mode) {
		this.mode = mode;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.set_security_email_Confirm:
				// Both fields must hold the same valid address
				EditText emailEt = (EditText) findViewById(R.id.email_set_1st);
				EditText emailAgainEt = (EditText) findViewById(R.id.email_set_2nd);
				String emailStr = emailEt.getText().toString();
				String emailAgainStr = emailAgainEt.getText().toString();
				// Only the first field is checked for format; the second is checked by equality
				// alone, which still forces it to be the same valid address. Example: a valid
				// first entry with a differing second gets the mismatch toast, not the format one.
				if (!StringUtils.isEmail(emailStr)) {
					ToastUtil.showToast(ResourceUtil.getString(R.string.lock_email_dialog_tips2),
							Toast.LENGTH_SHORT);
					return;
				}
				if (!emailStr.equals(emailAgainStr)) {
					ToastUtil.showToast(ResourceUtil.getString(R.string.lock_email_dialog_tips3),
							Toast.LENGTH_SHORT);
					return;
				}
				LockerPrefs lockerPrefs = new LockerPrefs(ApplicationEx.getInstance());
				lockerPrefs.putString(R.string.pref_key_lock_emailaddr, emailStr);
				lockerPrefs.apply();
				ToastUtil.showToast(ResourceUtil.getString(R.string.email_set_successfully), Toast.LENGTH_SHORT);

				// Dismissal comes before the event and the callback, and the listener is cleared
				// after its call so it reports success at most once.
				this.dismiss();
				if (mode == EmailDialogMode.COVER_VIEW) {
					EventBus.getDefault().post(new ViewHolder(null));
				}
				if (listener != null) {
					listener.onEmailSetSuc(data);
					listener = null;
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {
		this.dismiss();
	}
}
