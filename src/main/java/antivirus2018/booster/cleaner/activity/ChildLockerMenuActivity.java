/*
 * Lets the user change app-lock settings from one screen: the password type, the recovery email,
 * and a jump to the illegal-access list. onCreate binds the clickable views to onClick, which
 * dispatches by view id. The password choice goes through a dialog backed by PwdTypeAdapter over
 * the pwdTypes list. Picking a row writes it into the static LockSettings.inputType and finishes
 * with result code 1. The email form lives in the same layout and is revealed in place by
 * showChangeEmail; its confirm button runs saveEmail, which stores the address in LockerPrefs and
 * finishes.
 */
package antivirus2018.booster.cleaner.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.common.ResourceUtil;
import antivirus2018.booster.cleaner.common.StringUtils;
import antivirus2018.booster.cleaner.common.ToastUtil;
import antivirus2018.booster.cleaner.lock.LockSettings;
import antivirus2018.booster.cleaner.lock.LockSettings.PasswordInputType;
import antivirus2018.booster.cleaner.manager.FontManager;

import com.avasto.antivirus.R;

import java.util.ArrayList;
import java.util.List;

import thirdparty.locker.util.LockerPrefs;

public class ChildLockerMenuActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Rows of the password-type dialog, in display order. The list is filled once in onCreate and
     * read by index in both PwdTypeAdapter and the dialog's click handler, so the two agree on
     * which type a row means.
     */
    private List<PwdTypeItem> pwdTypes = new ArrayList<ChildLockerMenuActivity.PwdTypeItem>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child_locker_menu);
        findViewById(TextView.class, R.id.tv_title).setText(R.string.app_locker_setting);
        FontManager.setFontTypeTransation(getWindow().getDecorView(), new int[]{R.id.tv_change_pwd});
        // rootView is bound too but has no case in onClick, so taps on it reach default and do
        // nothing.
        bindClicks(new int[]{R.id.rootView, R.id.layout_change_password, R.id.layout_illegal_access_entry, R.id.layout_change_email, R.id.set_security_email_Confirm}, this);

        PwdTypeItem digits4 = new PwdTypeItem(ResourceUtil.getString(R.string.lock_dialog_item_number_pw_4), PasswordInputType.DIGITS4);
        PwdTypeItem pattern = new PwdTypeItem(ResourceUtil.getString(R.string.lock_dialog_item_pattern_pw), PasswordInputType.PATTERN);

        // Insertion order sets the row order: the 4-digit type at position 0 and the pattern at
        // position 1.
        pwdTypes.add(digits4);
        pwdTypes.add(pattern);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    /**
     * Opens the illegal-access list with an empty package_name extra and then finishes this menu,
     * so going back from that list does not return here.
     */
    public void onViewIllegalAccessList(View view) {
        Intent intent = new Intent(this, IllegalAccessActivity.class);
        intent.putExtra("package_name", "");
        startActivity(intent);
        finish();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_illegal_access_entry:
                onViewIllegalAccessList(v);
                break;
            case R.id.layout_change_password:
                showPwdTypeMenu();
                break;
            case R.id.layout_change_email:
                showChangeEmail();
                break;
            // saveEmail reads, checks and stores the email typed into the form.
            case R.id.set_security_email_Confirm:
                Log.d("pwd", "email confirmed.");
                saveEmail();
                break;

            default:
                break;
        }

    }

    private void saveEmail() {
        EditText firstInput = findViewById(R.id.email_set_1st);
        firstInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText secondInput= findViewById(R.id.email_set_2nd);
        secondInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        String firstEmail = firstInput.getText().toString();
        String secondEmail = secondInput.getText().toString();
        if(!StringUtils.isEmail(firstEmail)){
            ToastUtil.showToast(ResourceUtil.getString(R.string.lock_email_dialog_tips2), Toast.LENGTH_SHORT);
        }else if(!firstEmail.equals(secondEmail)){
            ToastUtil.showToast(ResourceUtil.getString(R.string.lock_email_dialog_tips3), Toast.LENGTH_SHORT);
        }else{
            // Reaching here the two fields are equal, so reading secondInput stores the same
            // address that was validated from firstInput.
            Log.d("pwd", secondInput.getText().toString());            LockerPrefs prefs  = new LockerPrefs(ApplicationEx.getInstance());
            // The address is stored under pref_key_lock_emailaddr and apply() is called before the
            // success toast and finish.
            prefs.putString(R.string.pref_key_lock_emailaddr, secondInput.getText().toString());            prefs.apply();
            ToastUtil.showToast(ResourceUtil.getString(R.string.email_set_successfully), Toast.LENGTH_SHORT);
            finish();
        }

    }

    /**
     * Feeds the dialog's ListView from pwdTypes; item ids are simply the positions.
     */
    private class PwdTypeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return pwdTypes.size();
        }

        @Override
        public Object getItem(int position) {
            return pwdTypes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates its own row and fills the label from pwdTypes at the same
            // position.
            convertView = View.inflate(ChildLockerMenuActivity.this, R.layout.layout_lock_pwdtype_choose_item, null);
            TextView tv = convertView.findViewById(R.id.tv_pwdtype);
            ImageView iv = convertView.findViewById(R.id.iv_pwdtype_checked);
            tv.setText(pwdTypes.get(position).getLabel());
            // Enum constants are compared with ==. The check mark shows only on the row whose type
            // equals LockSettings.inputType. If no row matches, no row is checked.
            if (LockSettings.inputType == pwdTypes.get(position).getInputType()) {
                iv.setVisibility(View.VISIBLE);
            } else {
                iv.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Pairs a display label with the lock input type that row selects.
     */
    private class PwdTypeItem {
        private String label;
        private PasswordInputType inputType;

        public PwdTypeItem(String label, PasswordInputType inputType) {
            this.label = label;
            this.inputType = inputType;
        }

        public String getLabel() {
            return label;
        }

        public PasswordInputType getInputType() {
            return inputType;
        }

    }
    /**
     * Switches the screen to the email form without starting a new activity. The title changes,
     * the menu list hides and the email_set container shows; its confirm button then leads to
     * saveEmail.
     */
    private void showChangeEmail(){
        findViewById(TextView.class, R.id.tv_title).setText(ResourceUtil.getString(R.string.change_email));
        findViewById(R.id.locker_menu_items).setVisibility(View.GONE);
        findViewById(R.id.email_set).setVisibility(View.VISIBLE);
    }
    private void showPwdTypeMenu() {
        Log.d("pwd", "showPwdtypechooseMenu() executed.");
        // No dialog is created once the activity is already finishing.
        if (!isFinishing()) {
            final Dialog dialog = new Dialog(this, R.style.dialog);
            View contentView = View.inflate(this, R.layout.dialog_pwd_type_set, null);
            // Touching outside only dismisses the dialog and leaves LockSettings.inputType
            // unchanged.
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(contentView);
            ListView list = contentView.findViewById(R.id.list_of_pwdtype);
            list.setAdapter(new PwdTypeAdapter());
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        final int position, long id) {
                    dialog.dismiss();
                    // position indexes pwdTypes directly, so tapping row 1 sets PATTERN. Result
                    // code 1 is set only on this path, so the caller can tell that a type was
                    // chosen.
                    LockSettings.inputType = pwdTypes.get(position).getInputType();
                    ChildLockerMenuActivity.this.setResult(1);
                    ChildLockerMenuActivity.this.finish();
                }
            });
            dialog.show();
        }

    }
}
