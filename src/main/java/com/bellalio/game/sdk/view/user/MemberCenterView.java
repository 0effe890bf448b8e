/*
 * Builds a member-center panel by inflating a layout that holds a ViewPager and filling a fragment
 * list with one MemberCenterFm page. It then hands the fragment manager, pager and list to a
 * FragmentViewPagerAdapter and selects the starting page. All three constructors run init, so the
 * context passed in must be a FragmentActivity.
 */
package com.bellalio.game.sdk.view.user;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cd.ll.game.common.util.UtilResources;
import com.bellalio.game.sdk.adapter.FragmentViewPagerAdapter;
import com.bellalio.game.sdk.view.fragment.MemberCenterFm;

import java.util.ArrayList;
import java.util.List;

/**
 * 类描述：会员中心
 * @ClassName MemberCenterView
 */
public class MemberCenterView extends RelativeLayout {
	private FragmentViewPagerAdapter adapter;
    private ViewPager viewPager;
    private View convertView;
    private Context context;
	private List<Fragment> fragments=new ArrayList<Fragment>();
	/**
	 * Page to select after setup. Only the two-argument constructor sets it, so views built from
	 * XML start at page 0.
	 */
	private int position;
    public MemberCenterView(Context context,int position) {
        super(context);
        this.context=context;
		this.position=position;
        init();
		
    }

    public MemberCenterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
		 init();
    }

    public MemberCenterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context=context;
		 init();
    }
    private void init(){
        convertView = LayoutInflater.from(context).inflate(
				UtilResources.getLayoutId(context, "ll_member_center"), null);
        viewPager=(ViewPager) convertView.findViewById(UtilResources.getId(context,"ll_vpViewPager"));

        InitTextView();

        // The list holds a single page, so index 0 is the only page the adapter receives here.
        fragments.add(new MemberCenterFm());

        // The cast needs the context to be a FragmentActivity; any other Context throws
        // ClassCastException at this point.
        adapter=new FragmentViewPagerAdapter(((FragmentActivity)context).getSupportFragmentManager(),viewPager,fragments);
		 // The extra page listener is registered with an empty body, so selecting a page triggers
		 // no extra work from this view.
		 adapter.setOnExtraPageChangeListener(new FragmentViewPagerAdapter.OnExtraPageChangeListener() {
			 @Override
			 public void onExtraPageSelected(int positon) {
				 
			 }
		    });
		 viewPager.setCurrentItem(position);

        // The layout was inflated without a parent, so it only appears once it is added here as
        // this view's child.
        addView(convertView);
        
    }
	private void InitTextView(){
		
	}
	/**
	 * Colors the entry at position with ll_yellow and every other entry with ll_white, matching by
	 * reference. For example, with three views and position 1 only the second turns yellow.
	 * position must lie in 0..size-1, or get throws.
	 */
	private void setTextViewColore(List<TextView> textViews,int position){
		for(int i=0;i<textViews.size();i++){
			TextView textView=textViews.get(i);
			if(textView==textViews.get(position)){
				textView.setTextColor(getResources().getColor(
				UtilResources.getColorId(context, "ll_yellow")));
			}else{
				textView.setTextColor(getResources().getColor(
				UtilResources.getColorId(context, "ll_white")));
			}
		}
	}		
	
	/**
	 * Click handler that moves the pager to the index fixed at construction.
	 */
	private class MyOnClickListener implements View.OnClickListener {
			  
			private int index=0;
			public MyOnClickListener(int i){
				index=i;
			}
		    @Override
		    public void onClick(View v) {
		    	viewPager.setCurrentItem(index);
		    }
	};
	
}
