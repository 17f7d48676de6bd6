/*
 * Adapts a fixed page count and a factory to the ViewPager. instantiateItem asks the factory for a
 * view, adds it to the container and uses the view itself as the item key, which isViewFromObject
 * compares by identity. destroyItem removes that view. getItemPosition returns POSITION_NONE, so
 * each notifyDataSetChanged makes the pager recreate every page.
 */
package antivirus2018.booster.cleaner.page.base;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * The adapter to show the pages in a ViewPager.
 */
public class PageAdapter extends PagerAdapter {

	public interface PageFactory {
		View getViewPage(int position);
	}

	private int pageCount;
	private PageFactory pageFactory;

	public PageAdapter(int pageCount, PageFactory pageFactory) {
		super();

		this.pageCount = pageCount;
		this.pageFactory = pageFactory;
	}

	@Override
	public int getCount() {
		return pageCount;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// addView throws an IllegalStateException if the factory returns a view that already has a
		// parent.
		View viewPage = pageFactory.getViewPage(position);
		container.addView(viewPage);
		return viewPage;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View viewPage = (View) object;
		container.removeView(viewPage);
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
