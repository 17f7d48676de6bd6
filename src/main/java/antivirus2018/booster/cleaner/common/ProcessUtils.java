/*
 * Runs the shell commands ps and top, parses their text output into pids, process names, memory
 * sizes and CPU percentages, and looks up the current process name through ActivityManager. Each
 * parsing method starts the command and waits for it to exit, then reads the buffered output
 * inside finally blocks, so parsing is tried even when starting the command threw. Exceptions are
 * swallowed or logged, and whatever was collected so far is returned. The top-based methods first
 * find the PID and CPU column indexes in the header row, then read every later row by those
 * indexes. getRealTimeCpuInfoWithFilter builds on getRealTimeCpuUsageList by summing its
 * percentages.
 */
package antivirus2018.booster.cleaner.common;

import android.app.ActivityManager;
import android.content.Context;

import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.diagnostics.AppLog;
import antivirus2018.booster.cleaner.model.pojo.AppItem;
import antivirus2018.booster.cleaner.model.pojo.ConfigItem;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 进程相关工具类
 */
public class ProcessUtils {

    /**
     * 读取操作进程的 pid
     */
    public static int getPid(String processName) {
        // Stays -1 unless a matching ps row is found and its second field parses as a number.
        int pid = -1;
        Process process = null;
        String line = null;
        BufferedReader bufferedReader = null;
        DataOutputStream dataOutputStream = null;

        try {
            process = Runtime.getRuntime().exec("ps");
            dataOutputStream = new DataOutputStream(process.getOutputStream());
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            dataOutputStream.flush();

            process.waitFor();
        } catch (Exception e) {
        } finally {
            try {
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
                String current;
                // The first row whose text ends with processName wins, so a name that is only the
                // tail of a longer process name also matches.
                while ((current = bufferedReader.readLine()) != null) {
                    if (current.endsWith(processName)) {
                        line = current;
                        break;
                    }
                }

                process.destroy();
            } catch (Exception e) {
            } finally {
                try {
                    if (!StringUtils.isEmpty(line)) {
                        // Whitespace runs are collapsed so that split gives one field per column,
                        // e.g. "u0_a12    1234   567 ... someapp" becomes "u0_a12 1234 567 ...
                        // someapp" and field 1 gives pid 1234.
                        line = line.replaceAll("\\s+", " ");
                        pid = Integer.valueOf(line.split(" ")[1]);
                    }
                } catch (Exception e) {
                } finally {
                    // any failure still yields the pid found so far (or -1)
                    return pid;
                }
            }
        }
    }

    /**
     * 读取运行的程序列表
     */
    public static ArrayList<ConfigItem> getRunningAppList(boolean isUserProcess) {

        // Returned even when the command or the read fails, possibly empty.
        ArrayList<ConfigItem> configItems = new ArrayList<ConfigItem>();

        Process process = null;
        String line = null;
        DataOutputStream dataOutputStream = null;
        BufferedReader bufferedReader = null;
        ApplicationEx app = ApplicationEx.getInstance();

        try {
            process = Runtime.getRuntime().exec("ps");
            dataOutputStream = new DataOutputStream(process.getOutputStream());
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            dataOutputStream.flush();
            process.waitFor();
        } catch (Exception e) {
        } finally {
            try {
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
                while ((line = bufferedReader.readLine()) != null) {
                    // && binds tighter than ||, so with isUserProcess false every row is taken,
                    // header included, while with it true only rows starting with "u0"
                    // (case-insensitive) that do not end in "ps" are taken.
                    if (!isUserProcess || line.toLowerCase().startsWith("u0") && !line.endsWith("ps")) {
                        // Each row has its own catch, so a row that fails to parse, such as the
                        // header whose pid field is text, is skipped without ending the loop.
                        try {
                            line = line.replaceAll("\\s+", " ");
                            ConfigItem item = new ConfigItem();
                            String[] args = line.split(" ");
                            // The name is the last field and the pid is field 1. The time field is
                            // reused to hold the memory size that MemoryUtils reports for that
                            // pid.
                            item.name = args[args.length - 1];
                            item.value = Integer.valueOf(args[1]);
                            item.time = MemoryUtils.getMemorySizebyPid(app, item.value);
                            configItems.add(item);
                        } catch (Exception e) {
                        }
                    }
                }
                process.destroy();
            } catch (Exception e) {
            } finally {
                return configItems;
            }
        }
    }

    /**
     * Matches this process's own pid against the running processes, and returns "" when no
     * ActivityManager is available or no entry matches.
     */
    public static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : am.getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    return appProcess.processName;
                }
            }
        }
        return "";
    }

    /**
     * 获得实时占用Cpu,
     */
    public static int getRealTimeCpuInfoWithFilter() {
        // Samples the 15 busiest processes, excluding this app and top itself, and adds up their
        // whole-number percentages, e.g. rows at 12%, 5% and 3% give 20.
        List<AppItem> list = getRealTimeCpuUsageList(15, true);
        int cpuUsage = 0;
        for (AppItem item : list) {
            cpuUsage += item.cpuUsage;
        }

        return cpuUsage;
    }

    /**
     * 获得实时占用Cpu,
     */
    public static AppItem getRealTimeCpuInfoForName(String name) {
        String line = null;
        String nameStr = null;
        AppItem item = null;
        Process process = null;
        DataOutputStream dataOutputStream = null;
        BufferedReader bufferedReader = null;

        try {
            // Takes one snapshot after a one-second delay, sorted by CPU and capped at 20 rows, so
            // a process outside the busiest 20 yields null.
            process = Runtime.getRuntime().exec("top -d 1 -n 1 -s cpu -m 20");
            dataOutputStream = new DataOutputStream(process.getOutputStream());
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            dataOutputStream.flush();
            process.waitFor();
        } catch (Exception e) {
        } finally {
            try {
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
                // Column indexes stay -1 until the header row is seen, and rows before it are
                // ignored because headerFound is still false.
                int pidColumn = -1;
                int cpuColumn = -1;
                boolean headerFound = false;
                while ((line = bufferedReader.readLine()) != null) {
                    // Output is lower-cased here, so name matches only when it is given in lower
                    // case. "p\u0131d" is how "PID" lower-cases under a Turkish locale.
                    line = line.toLowerCase();
                    if ((line.contains("pid") || line.contains("p\u0131d")) && line.contains("name")) {

                        line = line.replaceAll("\\s+", " ");
                        // After whitespace is collapsed, an indented row keeps one leading space.
                        // Dropping it keeps the split indexes aligned with the header's columns.
                        if (line.startsWith(" ")) {
                            line = line.substring(1);
                        }

                        String[] columns = line.split(" ");
                        for (int i = 0; i < columns.length; i++) {
                            // A header such as "cpu%" also matches the "cpu" prefix. When several
                            // columns match, the last one checked wins.
                            if (columns[i].startsWith("pid") || columns[i].startsWith("p\u0131d")) {
                                pidColumn = i;
                            } else if (columns[i].startsWith("cpu")) {
                                cpuColumn = i;
                            }
                        }

                        headerFound = true;

                    } else if (headerFound) {
                        line = line.replaceAll("\\s+", " ");
                        if (line.startsWith(" ")) {
                            line = line.substring(1);
                        }

                        String[] columns = line.split(" ");
                        // The last field is the process name. A suffix after ':' is dropped so
                        // that a sub-process row such as "app:service" compares as "app".
                        nameStr = columns[columns.length - 1];
                        if (nameStr.contains(":")) {
                            nameStr = nameStr.split(":")[0];
                        }

                        if (nameStr.equals(name)) {
                            item = new AppItem();
                            item.pid = Integer.valueOf(columns[pidColumn]);
                            // Percent values such as "45%" lose the sign before parsing, giving
                            // 45.
                            item.cpuUsage = Integer.valueOf(columns[cpuColumn].replace("%", ""));
                            item.processName = nameStr;
                            return item;
                        }
                    }

                }
            } catch (Exception e) {
                AppLog.error(e);
            } finally {
                // Runs on every exit path, including the early return of a match, so the top
                // process is always destroyed here.
                if (process != null) {
                    process.destroy();
                }
                // a partly filled item is still returned when parsing fails
                return item;
            }
        }
    }

    /**
     * Returns one item per top row after the header, up to topCount rows, with names lower-cased
     * because each row is lower-cased before parsing.
     */
    public static List<AppItem> getRealTimeCpuUsageList(int topCount, boolean filterOwn) {
        String line = null;
        Process process = null;
        DataOutputStream dataOutputStream = null;
        BufferedReader bufferedReader = null;
        List<AppItem> items = new ArrayList<AppItem>();
        // -m caps the sample at topCount rows.
        String command = "top -d 1 -n 1 -s cpu -m " + topCount;

        try {
            process = Runtime.getRuntime().exec(command);
            dataOutputStream = new DataOutputStream(process.getOutputStream());
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            dataOutputStream.flush();

            process.waitFor();
        } catch (Exception e) {
        } finally {
            try {
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
                int pidColumn = -1;
                int cpuColumn = -1;
                boolean headerFound = false;
                while ((line = bufferedReader.readLine()) != null) {
                    line = line.toLowerCase();
                    // "p\u0131d" is how "PID" lower-cases under a Turkish locale
                    if ((line.contains("pid") || line.contains("p\u0131d"))
                            && line.contains("name")) {

                        line = line.replaceAll("\\s+", " ");
                        if (line.startsWith(" ")) {
                            line = line.substring(1);
                        }

                        String[] columns = line.split(" ");
                        for (int i = 0; i < columns.length; i++) {
                            if (columns[i].startsWith("pid") || columns[i].startsWith("p\u0131d")) {
                                pidColumn = i;
                            } else if (columns[i].startsWith("cpu")) {
                                cpuColumn = i;
                            }
                        }

                        headerFound = true;

                    } else if (headerFound) {
                        line = line.replaceAll("\\s+", " ");
                        if (line.startsWith(" ")) {
                            line = line.substring(1);
                        }

                        String[] columns = line.split(" ");

                        AppItem item = new AppItem();
                        // Unlike getRunningAppList, there is no per-row catch here. A row that
                        // fails to parse, or a header lacking a PID or CPU column (index -1), ends
                        // the whole loop, and only the rows gathered before it are returned.
                        item.pid = Integer.valueOf(columns[pidColumn]);
                        item.cpuUsage = Integer.valueOf(columns[cpuColumn].replace("%", ""));
                        item.processName = columns[columns.length - 1];
                        if (item.processName.contains(":")) {
                            item.processName = item.processName.split(":")[0];
                        }
                        // With filterOwn set, rows for this app's own package and for the top
                        // command itself are left out.
                        if (filterOwn) {
                            if (item.processName.equals(ApplicationEx.getInstance().getPackageName())
                                    || item.processName.equals("top")) {
                                continue;
                            }
                        }
                        items.add(item);
                    }

                }
            } catch (Exception e) {
                AppLog.error(e);
            }
            // This cleanup sits after the catch, so it runs whether or not parsing threw, before
            // the collected list is returned.
            if (process != null) {
                process.destroy();
            }
            return items;
        }
    }

}
