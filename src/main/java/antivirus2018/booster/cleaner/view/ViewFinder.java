package antivirus2018.booster.cleaner.view;

import android.util.SparseArray;
import android.view.View;

/**
 * View-holder lookups for adapter rows: each row caches its children by id in a tag.
 */
public class ViewFinder {

    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View row, int id) {
        SparseArray<View> holder = (SparseArray<View>) row.getTag(com.avasto.antivirus.R.id.view_finder_holder);
        if (holder == null) {
            holder = new SparseArray<View>();
            row.setTag(com.avasto.antivirus.R.id.view_finder_holder, holder);
        }
        View child = holder.get(id);
        if (child == null) {
            child = row.findViewById(id);
            holder.put(id, child);
        }
        return (T) child;
    }
}
