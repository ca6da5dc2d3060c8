/*
 * Builds the intro pager's pages in code. Each page is a vertical, centred layout with an
 * accent-coloured circle above the text for its position. Pages are created on demand in
 * instantiateItem and removed in destroyItem. The page view itself is the key object the pager
 * keeps, and isViewFromObject compares it by identity.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solteno.smartscreenonoff.R;

/**
 * The four intro pages, each a plain placeholder image over a line of text, built in code.
 */
public class IntroPagerAdapter extends PagerAdapter {

	/** The text of each page; its length is the page count. */
	public final int[] pages = {
			R.string.intro_page_1,
			R.string.intro_page_2,
			R.string.intro_page_3,
			R.string.intro_page_4
	};

	private final Context context;

	public IntroPagerAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return pages.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// This holds because instantiateItem returns the very view it added to the container.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// This is 24 dp in pixels, for example 72 px at density 3. It sets the page padding and
		// the text's top gap, and five times it gives the circle's side of 120 dp.
		int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
		LinearLayout page = new LinearLayout(context);
		page.setOrientation(LinearLayout.VERTICAL);
		page.setGravity(Gravity.CENTER);
		page.setPadding(padding, padding, padding, padding);

		GradientDrawable circle = new GradientDrawable();
		circle.setShape(GradientDrawable.OVAL);
		circle.setColor(ContextCompat.getColor(context, R.color.colorAccent));
		ImageView image = new ImageView(context);
		image.setImageDrawable(circle);
		page.addView(image, new LinearLayout.LayoutParams(padding * 5, padding * 5));

		TextView text = new TextView(context);
		text.setGravity(Gravity.CENTER);
		text.setText(pages[position]);
		text.setPadding(0, padding, 0, 0);
		page.addView(text, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// PagerAdapter leaves adding the page to the container to this method, and destroyItem
		// undoes it.
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
