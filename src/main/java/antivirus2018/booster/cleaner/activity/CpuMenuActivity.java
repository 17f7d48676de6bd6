/*
 * Presents a small sort menu for the CPU process list. Tapping one of three options stores its
 * code under cpu_sort_type in SettingsStore and closes the menu. Tapping the background closes it
 * with the setting unchanged.
 */
package antivirus2018.booster.cleaner.activity;

import android.os.Bundle;
import android.view.View;

import antivirus2018.booster.cleaner.manager.SettingsStore;

import com.avasto.antivirus.R;

public class CpuMenuActivity extends BaseActivity implements View.OnClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cpu_menu);
        initViews();
    }

    private void initViews() {
        // A tap on the background outside the options dismisses the menu without saving anything.
        findViewById(R.id.rootView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.menu_cpu).setOnClickListener(this);
        findViewById(R.id.menu_pid).setOnClickListener(this);
        findViewById(R.id.menu_memory).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Sort order: 0 = CPU, 1 = PID, 2 = memory
        switch (v.getId()){
            case R.id.menu_cpu:
                SettingsStore.setInt("cpu_sort_type", 0);
                break;
            case R.id.menu_pid:
                SettingsStore.setInt("cpu_sort_type", 1);
                break;
            case R.id.menu_memory:
                SettingsStore.setInt("cpu_sort_type", 2);
                break;
        }
        // Every option closes the menu right after saving its code.
        finish();
    }
}
