/*
 * Shows a three-page swipeable introduction and then hands off to MainActivity. Each page is
 * inflated from its own layout and added to a GuidePageAdapter in order, the dot row mirrors the
 * selected page, and the button on the last page opens MainActivity and closes this screen.
 */
package com.melvotix.elf_vrdrone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.melvotix.adapter.GuidePageAdapter;
import com.melvotix.utils.Utils;

public class GuidePageActivity extends Activity {
	private ViewPager viewPage;
	private GuidePageAdapter pageAdapter;
	private ImageView imageViewPosition1;
	private ImageView imageViewPosition2;
	private ImageView imageViewPosition3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_page);

		viewPage = (ViewPager) findViewById(R.id.viewPager);
		pageAdapter = new GuidePageAdapter(this);
		LayoutInflater in = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view1 = in.inflate(R.layout.guide_pic1, null);
		View view2 = in.inflate(R.layout.guide_pic2, null);
		View view3 = in.inflate(R.layout.guide_pic3, null);

		// When Utils.isZh returns true, the three pages take the guide_page_zh backgrounds instead
		// of their layout defaults.
		if (Utils.isZh(this)) {
			view1.setBackgroundResource(R.drawable.guide_page_zh_1);
			view2.setBackgroundResource(R.drawable.guide_page_zh_2);
			view3.setBackgroundResource(R.drawable.guide_page_zh_3);
		}

		// Pages are added in display order, so positions 0 to 2 in onPageSelected match view1 to
		// view3.
		pageAdapter.addViewAndTitle(view1, "pic1");
		pageAdapter.addViewAndTitle(view2, "pic2");
		pageAdapter.addViewAndTitle(view3, "pic3");
		viewPage.setAdapter(pageAdapter);
		// Looked up through view3 rather than the activity, because the button lives in the
		// inflated page, not in guide_page.
		ImageView imageViewCheckNow = (ImageView) view3.findViewById(R.id.imageViewCheckNow);
		if (Utils.isZh(this)) {
			imageViewCheckNow.setImageResource(R.drawable.btn_check_now_zh);
		}

		imageViewCheckNow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(GuidePageActivity.this, MainActivity.class));
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				// Finishing means Back from MainActivity does not return to the guide.
				GuidePageActivity.this.finish();
			}
		});

		imageViewPosition1 = (ImageView) findViewById(R.id.imageViewPosition1);
		imageViewPosition2 = (ImageView) findViewById(R.id.imageViewPosition2);
		imageViewPosition3 = (ImageView) findViewById(R.id.imageViewPosition3);

		// Each selected position whitens its own dot and greys the other two; onPageSelected is
		// not called for the initial page, so the dots start as the layout sets them.
		viewPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				if (position == 0) {
					imageViewPosition1.setImageResource(R.drawable.guide_page_point_white);
					imageViewPosition2.setImageResource(R.drawable.guide_page_point_gray);
					imageViewPosition3.setImageResource(R.drawable.guide_page_point_gray);
				} else if (position == 1) {
					imageViewPosition1.setImageResource(R.drawable.guide_page_point_gray);
					imageViewPosition2.setImageResource(R.drawable.guide_page_point_white);
					imageViewPosition3.setImageResource(R.drawable.guide_page_point_gray);
				} else if (position == 2) {
					imageViewPosition1.setImageResource(R.drawable.guide_page_point_gray);
					imageViewPosition2.setImageResource(R.drawable.guide_page_point_gray);
					imageViewPosition3.setImageResource(R.drawable.guide_page_point_white);
				}

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}
}
