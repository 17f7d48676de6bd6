/*
 * Shows a two-button prompt whose outcome goes to the BaseDialog ActionListener. The confirm
 * button reports onOk, while the back button, a back press and a touch outside all report
 * onCancel. Every path then calls hideDialog, so the listener hears at most one outcome.
 */
package antivirus2018.booster.cleaner.view.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import antivirus2018.booster.cleaner.manager.FontManager;

import com.avasto.antivirus.R;

public class GuideGradeDialog extends BaseDialog implements
        DialogInterface.OnCancelListener, View.OnClickListener {

    public GuideGradeDialog(Context context, ActionListener listener) {
        super(context, listener);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setWindowAnimations(R.style.lokerGuideDialogWindowAnim); // 设置窗口弹出动画
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_guide_grade);
        Button btnBack = (Button) findViewById(R.id.btn_gp_guide_grade_back);

        Button btnConfirm = (Button) findViewById(R.id.btn_gp_guide_grade_confirm);

        btnBack.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
        // Registering this as the cancel listener is what routes back presses and outside touches,
        // both enabled in the constructor, to responseCancel.
        setOnCancelListener(this);
        FontManager.setFontTypeTransation(getWindow().getDecorView(),
                new int[]{R.id.tv_gp_guide_grade_title, R.id.tv_gp_guide_grade_content});
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_gp_guide_grade_back:
                responseCancel();
                hideDialog();
                break;
            case R.id.btn_gp_guide_grade_confirm:
                responseOk();
                hideDialog();
                break;
        }
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancel already dismisses the dialog; hideDialog is still needed here to drop the
        // listener.
        responseCancel();
        hideDialog();
    }

}
