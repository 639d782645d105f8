/*
 * Bottom-anchored, full-width dialog showing a message, one button per confirm string and a cancel
 * button. Each confirm button has its array index as its tag. One shared listener can therefore
 * tell the buttons apart through v.getTag(); for example, the second string gives tag 1. Confirm
 * buttons dismiss the dialog before calling the listener, and cancel only dismisses.
 */
package com.milelin.agao;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ConfirmDialog  extends Dialog {
	
	@SuppressLint("InflateParams")
	public ConfirmDialog(Context context, String msg, String confirmString, final View.OnClickListener listener){
		// Wraps the single label in an array, so this form creates exactly one confirm button with
		// tag 0.
		this(context, msg, new String[]{confirmString}, listener);
	}
	@SuppressLint("InflateParams")
	public ConfirmDialog(Context context, String msg, String[] confirmStrings, final View.OnClickListener listener){
		super(context, R.style.windowDialog);
		View dlgview = LayoutInflater.from(context).inflate(R.layout.confirm_dialog, null);
		TextView tv = (TextView) dlgview.findViewById(R.id.confirm_dlg_title_tv);
		tv.setText(msg);
		
		// Dismisses first, then calls the caller's listener if it is not null, passing the pressed
		// button.
		View.OnClickListener btclicklistener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if(listener != null){
					listener.onClick(v);
				}
			}
		};
		
		LinearLayout layout = (LinearLayout) dlgview.findViewById(R.id.confirm_container);
		LayoutInflater inflater = LayoutInflater.from(context);
		// An empty array adds no confirm buttons and leaves only cancel.
		for(int i = 0 ; i < confirmStrings.length; i++){
			String confirmString = confirmStrings[i];
			View btview = inflater.inflate(R.layout.confirm_dlg_button, null);
			Button button = (Button) btview.findViewById(R.id.confirm_dlg_bt);
			button.setTag(i);
			button.setText(confirmString);
			button.setOnClickListener(btclicklistener);
			layout.addView(btview);
		}
		
		View cancelbt = dlgview.findViewById(R.id.confirm_dlg_cancel_bt);
		cancelbt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setContentView(dlgview);
		
		// Runs after setContentView. It stretches the window to full width with wrap-content
		// height and anchors it to the bottom edge.
		getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		getWindow().setGravity(Gravity.BOTTOM);
	}
}
