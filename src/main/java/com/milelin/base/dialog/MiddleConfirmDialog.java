/*
 * A centered confirmation dialog with a message, a confirm button labelled by the caller, and a
 * cancel button. Confirm dismisses first and then forwards the click to the optional listener,
 * passing the confirm button as the view. Cancel only dismisses. The cancel button is public so
 * callers can relabel or hide it after construction.
 */
package com.milelin.base.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.milelin.agao.R;

public class MiddleConfirmDialog extends Dialog {
    public Button cancelBt;

    @SuppressLint("InflateParams")
    public MiddleConfirmDialog(Context context, String msg, String btTitle,
            final android.view.View.OnClickListener listener) {
        super(context, R.style.windowDialog);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with a null root, so the layout's own root size parameters are dropped; the
        // window size is set explicitly after setContentView instead.
        View view = inflater.inflate(R.layout.confirm_middle_dialog, null);

        TextView titileTv = (TextView) view.findViewById(R.id.mconfirm_dlg_title_tv);
        titileTv.setText(msg);

        final Button confirmBt = (Button) view.findViewById(R.id.mconfirm_dlg_confirm_bt);
        confirmBt.setText(btTitle);
        confirmBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before the callback means the listener runs with the dialog already
                // closing. A null listener makes confirm behave like cancel.
                dismiss();
                if(listener != null){
                    listener.onClick(confirmBt);
                }
            }
        });

        cancelBt = (Button) view.findViewById(R.id.mconfirm_dlg_cancel_bt);
        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(view);
        // Full-width, content-height window, with CENTER gravity placing it in the middle of the
        // screen rather than the theme's default position.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.CENTER);
    }

}
