/*
 * Shows a two-page picture guide in a ViewPager with dot indicators beneath it. onCreate inflates
 * the two page layouts, gives them Chinese or English background images depending on Utils.isZh,
 * hands them to a GuidePageAdapter and binds that adapter to the pager. The layout has three
 * indicator dots, and the third is hidden. A page-change listener turns the dot for the selected
 * page white and the other one gray.
 */
package com.melvotix.elf_vrdrone;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.melvotix.adapter.GuidePageAdapter;
import com.melvotix.utils.Utils;

public class UserGuideActivity extends Activity  {

    private GuidePageAdapter pageAdapter; // 页面适配器

    private ViewPager viewPage;

    private ImageView imageViewPosition1;
    private ImageView imageViewPosition2;
    private ImageView imageViewPosition3;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_page);


        // 初始化View
        viewPage = (ViewPager) this.findViewById(R.id.viewPager);
        pageAdapter = new GuidePageAdapter(this);

        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Pages are inflated with no parent, so they are not attached to any view here; the
        // adapter receives them below.
        View pic1View = inflater.inflate(R.layout.guide_pic1,
                null);

        View pic2View = inflater.inflate(R.layout.guide_pic2,
                null);

        // The background image is chosen per language, so each language needs both of its
        // drawables.
        if (Utils.isZh(this)) {
            pic1View.setBackgroundResource(R.drawable.user_guide_ch_pic1);
            pic2View.setBackgroundResource(R.drawable.user_guide_ch_pic2);
        } else {
            pic1View.setBackgroundResource(R.drawable.user_guide_en_pic1);
            pic2View.setBackgroundResource(R.drawable.user_guide_en_pic2);
        }

        // Both pages are added to the adapter before it is bound to the pager.
        pageAdapter.addViewAndTitle(pic1View, "pic1");
        pageAdapter.addViewAndTitle(pic2View, "pic2");

        // 设置适配器,把建立和ViewPage 进行绑定
        viewPage.setAdapter(pageAdapter);

        imageViewPosition1 = (ImageView) this.findViewById(R.id.imageViewPosition1);
        imageViewPosition2 = (ImageView) this.findViewById(R.id.imageViewPosition2);
        imageViewPosition3 = (ImageView) this.findViewById(R.id.imageViewPosition3);

        // There are only two pages, so the third dot is hidden; GONE rather than INVISIBLE means
        // it takes up no space.
        imageViewPosition3.setVisibility(View.GONE);

        viewPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Only positions 0 and 1 are handled, matching the two pages. The listener fires
                // only on a page change, so the dots shown before the first swipe come from the
                // layout.
                if (position == 0) {
                    imageViewPosition1.setImageResource(R.drawable.guide_page_point_white);
                    imageViewPosition2.setImageResource(R.drawable.guide_page_point_gray);
                } else if (position == 1) {
                    imageViewPosition1.setImageResource(R.drawable.guide_page_point_gray);
                    imageViewPosition2.setImageResource(R.drawable.guide_page_point_white);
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
