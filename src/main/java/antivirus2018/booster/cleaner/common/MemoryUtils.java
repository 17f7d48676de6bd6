package antivirus2018.booster.cleaner.common;

import android.content.Context;
import android.content.Intent;

import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.diagnostics.AppLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class MemoryUtils {

    /**
     * Resident memory of a process in bytes, from the RSS column (KB) of the phone's process table; 0 when
     * the process is not listed.
     */
    public static long getMemorySizebyPid(Context context, int pid) {
        try {
            Process process = Runtime.getRuntime().exec("ps");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try {
                String line = reader.readLine();
                while ((line = reader.readLine()) != null) {
                    String[] columns = line.trim().split("\\s+");
                    if (columns.length > 4 && columns[1].equals(String.valueOf(pid))) {
                        return Long.parseLong(columns[4]) * 1024L;
                    }
                }
            } finally {
                reader.close();
                process.destroy();
            }
        } catch (Exception e) {
            AppLog.e("MemoryUtils", String.valueOf(e.getMessage()));
        }
        return 0L;
    }

    /**
     * Closes the notification shade, so a page opened from the toolbar notification shows.
     */
    public static void dismissSystemBar() {
        ApplicationEx.getInstance().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    public static void goHomeLauncher() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ApplicationEx.getInstance().startActivity(intent);
    }
}
