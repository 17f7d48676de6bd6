// Replacement for the lock-screen library's password echo: a TextView that shows each character
// of its text as a dot.
package thirdparty.locker.view;

import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class PasswordDotText extends TextView {

    public PasswordDotText(Context context) {
        this(context, null);
    }

    public PasswordDotText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setGravity(Gravity.CENTER);
        setTransformationMethod(PasswordTransformationMethod.getInstance());
    }
}
