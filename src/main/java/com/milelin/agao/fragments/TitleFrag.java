/*
 * Builds a reusable title bar from R.layout.title_layout and exposes its views as public fields
 * for the host to fill. onCreateView must run before any setter, because every field stays null
 * until then. The left button sends a back press to the host activity, the right-side setters
 * reveal their slots, and the middle frame shows one child at a time.
 */
package com.milelin.agao.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milelin.agao.R;

public class TitleFrag extends Fragment{

	public RelativeLayout titleLayout;
	
	public FrameLayout titleMiddleLayout;
	
	public LinearLayout titleRightLayout;
	
	public ImageView titleLeftImageView;
	
	public TextView titleTextView;
	
	public TextView titleRightTextView;
	
	public ImageView titleRightImageView0;
	
	public ImageView titleRightImageView;
	
	public ImageView titleRightImageView2;
	
	/**
	 * Takes a View visibility constant such as View.GONE and applies it to titleLayout rather than
	 * to the inflated root.
	 */
	public void setVisiable(int visible){
		titleLayout.setVisibility(visible);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View parent=inflater.inflate(R.layout.title_layout, container, false);
		titleLayout=(RelativeLayout)parent.findViewById(R.id.top_title_layout);
		titleMiddleLayout=(FrameLayout)parent.findViewById(R.id.title_middle_layout);
		titleLeftImageView =(ImageView)parent.findViewById(R.id.title_left_bt);
		titleTextView=(TextView)parent.findViewById(R.id.title_text);
		titleRightTextView=(TextView)parent.findViewById(R.id.title_right_tv);
		titleRightImageView0=(ImageView)parent.findViewById(R.id.title_right_iv0);
		titleRightImageView=(ImageView)parent.findViewById(R.id.title_right_iv);
		titleRightImageView2=(ImageView)parent.findViewById(R.id.title_right_iv2);
		titleRightLayout=(LinearLayout)parent.findViewById(R.id.title_right_layout);
		// Forwards to the host activity's onBackPressed, so this only works while the fragment is
		// attached and getActivity() is non-null.
		titleLeftImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		return parent;
	}
	
	/**
	 * Each right-side setter first makes its view visible, so one call reveals the slot; nothing
	 * in this class hides it again.
	 */
	public void setRightText(String txt){
		titleRightTextView.setVisibility(View.VISIBLE);
		titleRightTextView.setText(txt);
	}
	
	public void setRightImage0(int resid){
		titleRightImageView0.setVisibility(View.VISIBLE);
		titleRightImageView0.setImageResource(resid);
	}
	
	public void setRightImage(int resid){
		titleRightImageView.setVisibility(View.VISIBLE);
		titleRightImageView.setImageResource(resid);
	}
	
	public void setRightImage2(int resid){
		titleRightImageView2.setVisibility(View.VISIBLE);
		titleRightImageView2.setImageResource(resid);
	}
	
	/**
	 * Shows view and sets every other middle child GONE. If view is not yet a child, it is added
	 * with wrap-content width and full height and keeps its own visibility. Calling again with the
	 * same view adds no duplicate.
	 */
	public void setCustomTitleView(View view){
		final int count=titleMiddleLayout.getChildCount();
		boolean isadded=false;
		for(int i=0;i<count;i++){
			View v=titleMiddleLayout.getChildAt(i);
			if(view==v){
				v.setVisibility(View.VISIBLE);
				isadded=true;
			}else{
				v.setVisibility(View.GONE);
			}
		}
		if(!isadded){
			FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
			titleMiddleLayout.addView(view, params);
		}
	}
	
	/**
	 * Hides every middle child, custom views included, then shows titleTextView; if the text view
	 * is one of those children, it ends up the only one visible.
	 */
	public void showTitleTextView(){
		final int count=titleMiddleLayout.getChildCount();
		for(int i=0;i<count;i++){
			View view=titleMiddleLayout.getChildAt(i);
			view.setVisibility(View.GONE);
		}
		titleTextView.setVisibility(View.VISIBLE);
	}
}
