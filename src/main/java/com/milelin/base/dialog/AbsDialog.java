/*
 * Base for the app's dialog fragments: builds a title-less Dialog in the windowDialog style around
 * an empty wrap-content RelativeLayout. It then stretches the window to full width with content
 * height. Subclasses call super.onCreateDialog, and the view they return from onCreateView becomes
 * the dialog content.
 */
package com.milelin.base.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.milelin.agao.R;

public abstract class AbsDialog extends DialogFragment {
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
                RelativeLayout rl = new RelativeLayout(getActivity());
                rl.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                Dialog dlg = new Dialog(getActivity(), R.style.windowDialog);
                dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dlg.setContentView(rl);
                final Window window = dlg.getWindow();

                // The width is MATCH_PARENT, so every subclass dialog spans the screen width. Its
                // height follows whatever content view ends up in the dialog.
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                return dlg;
  }
}
