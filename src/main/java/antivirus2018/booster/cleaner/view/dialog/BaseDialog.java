/*
 * Base for dialogs that hand the user's choice to an ActionListener: a subclass calls responseOk
 * or responseCancel, then hideDialog, which dismisses and nulls the listener so any later response
 * call does nothing.
 */
package antivirus2018.booster.cleaner.view.dialog;

import android.app.Dialog;
import android.content.Context;

public class BaseDialog extends Dialog {

    protected ActionListener listener;

    public BaseDialog(Context context, ActionListener listener) {
        super(context);
        this.listener = listener;
    }

    protected final void responseCancel() {
        if (listener != null) {
            listener.onCancel();
        }
    }

    protected final void responseOk() {
        if (listener != null) {
            listener.onOk();
        }
    }

    protected final void hideDialog() {
        dismiss();
        listener = null;
    }

    public interface ActionListener {
        void onCancel();

        void onOk();
    }

}
