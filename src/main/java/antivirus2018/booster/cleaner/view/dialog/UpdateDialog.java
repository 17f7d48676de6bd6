/*
 * Offers an update described by the AppUpdater given to the constructor. onCreate copies the title
 * and description from getUpdateInfo into the header and body, keeping the layout's text for any
 * that is null. The check button calls update before dismissing, while cancel only dismisses.
 */
package antivirus2018.booster.cleaner.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.manager.FontManager;

import com.avasto.antivirus.R;
import com.b.a.a.AppUpdater;

public class UpdateDialog extends Dialog implements android.view.View.OnClickListener {
	
	private Context context;
	private AppUpdater updater;
	
	public UpdateDialog(Context context, AppUpdater updater) {
		super(context, R.style.ProcessCleanDialog);
		this.context = context;
		this.updater = updater;
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_update);
		TextView cancelView = (TextView) findViewById(R.id.update_cancel);
		TextView checkView = (TextView) findViewById(R.id.update_check);
		cancelView.setOnClickListener(this);
		checkView.setOnClickListener(this);

		// This cast needs the constructing context to be an Activity, else a ClassCastException
		// ends onCreate.
		ApplicationEx applicationEx = (ApplicationEx) ((Activity) context)
				.getApplication();

		// The updater and its update info must be non-null by the first show, since both are
		// dereferenced here.
		if (updater.getUpdateInfo().getDescription() != null) {
			((TextView)findViewById(R.id.update_content)).setText(updater.getUpdateInfo().getDescription());
		}

		if (updater.getUpdateInfo().getTitle() != null) {
			((TextView)findViewById(R.id.update_header)).setText(updater.getUpdateInfo().getTitle());
		}
		
		FontManager.setFontTypeTransation(getWindow().getDecorView(),
				new int[] {
				R.id.update_title,
				R.id.update_header,
				R.id.update_cancel,
				R.id.update_check,
				R.id.update_content
				});
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.update_cancel:
			dismiss();
			break;
		case R.id.update_check:
			updater.update();
			dismiss();
			break;
		}
	}
}
