// Replacement for the lock-screen library's numeric keypad: digits 1-9 and 0, an OK key and a
// backspace key; it keeps the typed password and reports each key to its listener.
package thirdparty.locker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class PasswordView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    public interface OnPasswordListener {
        void onStart();

        /** Called after a digit key with the whole password typed so far. */
        void onNumberButton(String password);

        void onOkButton();

        void onOkButtonLong();

        void onBackButton();

        void onBackButtonLong();
    }

    private final Button[] digitButtons = new Button[10];
    private final Button okButton;
    private final Button backButton;
    private final LinearLayout bottomRow;
    private OnPasswordListener listener;
    private String password = "";
    private boolean tactileFeedback = true;
    private boolean switchButtons;

    public PasswordView(Context context) {
        this(context, null);
    }

    public PasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout row = null;
        for (int i = 1; i <= 9; i++) {
            if ((i - 1) % 3 == 0) {
                row = addRow();
            }
            digitButtons[i] = addKey(row, String.valueOf(i));
        }
        bottomRow = addRow();
        okButton = addKey(bottomRow, "OK");
        digitButtons[0] = addKey(bottomRow, "0");
        backButton = addKey(bottomRow, "\u232B");
        okButton.setOnLongClickListener(this);
        backButton.setOnLongClickListener(this);
    }

    private LinearLayout addRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        return row;
    }

    private Button addKey(LinearLayout row, String label) {
        Button key = new Button(getContext());
        key.setText(label);
        key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        key.setGravity(Gravity.CENTER);
        key.setOnClickListener(this);
        row.addView(key, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        return key;
    }

    public void setListener(OnPasswordListener listener) {
        this.listener = listener;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password == null ? "" : password;
    }

    public void clearPassword() {
        password = "";
    }

    public void setButtonTextColors(int colorResId) {
        for (Button key : digitButtons) {
            key.setTextColor(getResources().getColorStateList(colorResId));
        }
        okButton.setTextColor(getResources().getColorStateList(colorResId));
        backButton.setTextColor(getResources().getColorStateList(colorResId));
    }

    public void setButtonBackgrounds(int backgroundResId) {
        for (Button key : digitButtons) {
            key.setBackgroundResource(backgroundResId);
        }
        okButton.setBackgroundResource(backgroundResId);
        backButton.setBackgroundResource(backgroundResId);
    }

    /** Shows the drawable in place of the backspace label. */
    public void setBackSpaceButtonBackground(int drawableResId) {
        backButton.setText("");
        backButton.setBackgroundResource(drawableResId);
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedback = enabled;
    }

    /** Puts backspace at the bottom left and OK at the bottom right when true. */
    public void setSwitchButtons(boolean switchButtons) {
        if (this.switchButtons == switchButtons) {
            return;
        }
        this.switchButtons = switchButtons;
        View left = bottomRow.getChildAt(0);
        View right = bottomRow.getChildAt(2);
        bottomRow.removeView(left);
        bottomRow.removeView(right);
        bottomRow.addView(right, 0);
        bottomRow.addView(left);
    }

    @Override
    public void onClick(View v) {
        if (tactileFeedback) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        if (v == okButton) {
            if (listener != null) listener.onOkButton();
        } else if (v == backButton) {
            if (password.length() > 0) {
                password = password.substring(0, password.length() - 1);
            }
            if (listener != null) listener.onBackButton();
        } else {
            for (int i = 0; i < digitButtons.length; i++) {
                if (v == digitButtons[i]) {
                    if (password.length() == 0 && listener != null) {
                        listener.onStart();
                    }
                    password = password + i;
                    if (listener != null) listener.onNumberButton(password);
                    break;
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (tactileFeedback) {
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }
        if (v == okButton) {
            if (listener != null) listener.onOkButtonLong();
        } else {
            password = "";
            if (listener != null) listener.onBackButtonLong();
        }
        return true;
    }
}
