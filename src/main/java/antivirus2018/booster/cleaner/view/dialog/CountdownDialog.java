/*
 * Shows a non-cancelable dialog with a title, body text and a number that counts down, then
 * dismisses it. The three setters must run before the first show, because onCreate reads them
 * once. A repeating task from TaskScheduler decrements the shared countdownTime field and posts a
 * UI-thread step that either redraws the number or stops the task and dismisses.
 */
package antivirus2018.booster.cleaner.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import antivirus2018.booster.cleaner.task.TaskScheduler;
import antivirus2018.booster.cleaner.view.ViewFinder;

import com.avasto.antivirus.R;

/**
 * Non-cancelable dialog that counts down and dismisses itself when the time runs out.
 */
public class CountdownDialog extends Dialog implements View.OnKeyListener {

    private String title;
    private String content;
    private int countdownTime;

    private Runnable countdownTask;

    private boolean cancelable = false;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCountdownTime(int time) {
        this.countdownTime = time;
    }

    public CountdownDialog(Context context) {
        super(context, R.style.ProcessCleanDialog);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_forbid_action_and_countdown_dialog);
        ((TextView) ViewFinder.get(getWindow().getDecorView(), R.id.tv_title)).setText(title);
        ((TextView) ViewFinder.get(getWindow().getDecorView(), R.id.tv_content)).setText(content);
        // With zero or negative time the number button is hidden and no task is scheduled below,
        // so nothing in this class dismisses the dialog.
        if (countdownTime > 0) {
            ((Button) ViewFinder.get(getWindow().getDecorView(), R.id.btn_countdown)).setText(countdownTime + "");
        } else {
            ViewFinder.get(getWindow().getDecorView(), R.id.btn_countdown).setVisibility(View.GONE);
        }

        // The cancelable field is never set to true in this class, so back presses and outside
        // touches do not close the dialog.
        setCancelable(cancelable);


        if (countdownTime > 0) {
            countdownTask = new Runnable() {
                @Override
                public void run() {
                    countdownTime--;
                    TaskScheduler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Trace with a start of 3: the ticks show 2, 1 and 0, and the fourth
                            // tick makes it -1, so the task is removed and the dialog closes; the
                            // last number shown is 0, not 1.
                            if (countdownTime < 0) {
                                TaskScheduler.removeScheduledTask(countdownTask);
                                dismiss();
                            } else {
                                ((Button) ViewFinder.get(getWindow().getDecorView(), R.id.btn_countdown)).setText(countdownTime + "");
                            }
                        }
                    });

                }
            };
            TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(1000, 1000, countdownTask);
        }

    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return !cancelable;
    }


}
