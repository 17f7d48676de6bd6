/*
 * Applies one shared Typeface to TextViews, chosen by an integer id. Id 1 is the only one
 * registered and is also the default. An unknown id is logged as an error and leaves the views
 * unchanged, and a null view is ignored.
 */
package antivirus2018.booster.cleaner.manager;

import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import antivirus2018.booster.cleaner.common.ResourceUtil;
import antivirus2018.booster.cleaner.diagnostics.AppLog;

public class FontManager {

	/**
	 * Filled once when the class is loaded. If the font lookup returns null, id 1 is treated like
	 * an unsupported id.
	 */
	private static final SparseArray<Typeface> typefaces = new SparseArray<Typeface>(){
		{
			put(1, ResourceUtil.getFontProductScansRegular());
		}
	};
	
	public static void setFontType(TextView textView) {
		setFontType(textView, 1);
	}
	
	public static void setFontType(TextView textView, int typefaceId) {
		if(textView != null) {
			Typeface typeface = typefaces.get(typefaceId); 
			if(typeface == null) {
				AppLog.error(new Exception("unsupported font type"));
				return;
			}
			textView.setTypeface(typeface);
		}
	}

	public static void setFontTypeTransation(View view, int[] resIds) {
		setFontTypeTransation(view, resIds, 1);
	}
	
	public static void setFontTypeTransation(View contentView, int[] resIds, int typefaceId) {
		if(contentView != null) {
			Typeface typeface = typefaces.get(typefaceId);
			if(typeface == null) {
				AppLog.error(new Exception("unsupported font type"));
				return;
			}
			
			// Every id in resIds is expected to name a TextView inside contentView.
			for(int resId : resIds) {
				TextView textView = (TextView)(contentView.findViewById(resId));
				textView.setTypeface(typeface);
			}
		}
	}
}
