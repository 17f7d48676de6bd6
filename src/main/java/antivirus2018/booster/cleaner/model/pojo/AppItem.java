/*
 * Plain mutable holder describing one running process, with its display data and resource figures;
 * it has no behavior.
 */
package antivirus2018.booster.cleaner.model.pojo;

import android.graphics.drawable.Drawable;

public class AppItem {
    public String processName;
    public String label;
    public Drawable icon;
    public int cpuUsage;
    public long memorySize;
    public int pid;

}
