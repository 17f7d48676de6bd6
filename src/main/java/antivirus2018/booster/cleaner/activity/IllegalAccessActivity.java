/*
 * Reads the records and filters them on a TaskScheduler task, sorts them, and only then passes
 * them to the UI thread. There they replace the contents of the records list that RecordAdapter
 * reads by position. records changes only on the UI thread, in one step with the adapter
 * notification and the empty-label update, so the adapter never sees a list that is half built.
 */
package antivirus2018.booster.cleaner.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import antivirus2018.booster.cleaner.common.PackageUtils;
import antivirus2018.booster.cleaner.common.StringUtils;
import antivirus2018.booster.cleaner.model.dao.IllegalAccessDao;
import antivirus2018.booster.cleaner.model.pojo.IllegalAccessInfo;
import antivirus2018.booster.cleaner.task.TaskScheduler;
import antivirus2018.booster.cleaner.view.ViewFinder;

import com.avasto.antivirus.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Lists the recorded failed unlock attempts, newest first. A non-empty "package_name" extra
 * limits the list to that app.
 */
public class IllegalAccessActivity extends BaseActivity {
    private final List<IllegalAccessInfo> records = new ArrayList<IllegalAccessInfo>();
    /**
     * Medium date with short time, in the default locale as it was when the activity was created.
     */
    private final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
    private RecordAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_illegal_access);
        setPageTitle(R.string.illegal_access_title);
        adapter = new RecordAdapter();
        findViewById(ListView.class, R.id.lv_illegal_access).setAdapter(adapter);
        // Read once on the main thread and captured by the background task. A null or empty value
        // keeps every record.
        final String packageName = getIntent().getStringExtra("package_name");
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                final List<IllegalAccessInfo> loaded = new ArrayList<IllegalAccessInfo>();
                for (IllegalAccessInfo info : IllegalAccessDao.getIllegalAccessInfoList()) {
                    // With an extra of "x", only records whose packageName equals "x" are kept.
                    if (StringUtils.isEmpty(packageName) || packageName.equals(info.packageName)) {
                        loaded.add(info);
                    }
                }
                Collections.sort(loaded, new Comparator<IllegalAccessInfo>() {
                    @Override
                    public int compare(IllegalAccessInfo a, IllegalAccessInfo b) {
                        // Compares b before a to put the newest first, for example 200 before 100.
                        // Long.compare avoids the overflow that subtracting two longs could cause.
                        return Long.compare(b.timeStamp, a.timeStamp);
                    }
                });
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        records.clear();
                        records.addAll(loaded);
                        adapter.notifyDataSetChanged();
                        // Until the first load finishes, the empty label keeps the visibility set
                        // in the layout.
                        findViewById(R.id.tv_illegal_access_empty).setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
            }
        });
    }

    private class RecordAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflating against parent with attach false applies the parent's layout params
                // without adding the view twice.
                convertView = getLayoutInflater().inflate(R.layout.layout_illegal_access_item, parent, false);
            }
            // Icon, app name and formatted time are worked out from the record's package and
            // timestamp on every bind, so recycled rows show no stale values.
            IllegalAccessInfo info = records.get(position);
            ((ImageView) ViewFinder.get(convertView, R.id.iv_app_icon)).setImageDrawable(PackageUtils.getPackageIcon(info.packageName));
            ((TextView) ViewFinder.get(convertView, R.id.tv_app_name)).setText(PackageUtils.getNameByPackage(info.packageName));
            ((TextView) ViewFinder.get(convertView, R.id.tv_access_time)).setText(dateFormat.format(new Date(info.timeStamp)));
            return convertView;
        }
    }
}
