/*
 * Preview dialog fragment for one Sucai item: shows its preview image and a 使用 button that
 * dismisses and then runs the optional listener. For items whose sucaitype is "shape", it also
 * shows an info row with a fixed group number that tapping or long-pressing copies to the
 * clipboard. The item is stored both in a field and as its toString text in the arguments bundle.
 * onCreateView rebuilds it from that text when the field is null. onCreateDialog lets a touch
 * outside or Back cancel it.
 */
package com.milelin.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.milelin.agao.R;
import com.milelin.agao.beans.Sucai;
import com.milelin.agao.imageloader.AbsImageLoaderAdapter;
import com.milelin.base.WsUtil;
import com.milelin.base.views.AdaptiveImageView;

public class ShapePreviewDlg extends AbsDialog {

    public TextView unameTv;
    public TextView descTv;
    public AdaptiveImageView imgView;
    public Button downloadbt;
    public View closeView;
    public TextView appGrayTv;
    View infoLayout;
    Sucai sucai;
    View.OnClickListener downloadListener;
    /**
     * Shown as the info row's name text and copied by copyQQGroup; it is the same value in both
     * places.
     */
    static final String QQGroup = "100000000";

    /**
     * Used when Android recreates the dialog: the item comes back from the arguments, the
     * listener does not, so the button then only closes the dialog.
     */
    public ShapePreviewDlg(){
    }

    /**
     * sucai must be non-null because its toString text is stored in the arguments. The bundle key
     * "sucai" must match the one read in onCreateView.
     */
    public ShapePreviewDlg(Context context, Sucai sucai, View.OnClickListener listener){
        this.sucai = sucai;
        this.downloadListener = listener;
        Bundle args = new Bundle();
        args.putString("sucai", sucai.toString());
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Relies on the Sucai(String) constructor accepting exactly what Sucai.toString produced
        // when the arguments were written.
        if(sucai == null){
            sucai = new Sucai(getArguments().getString("sucai"));
        }
        View view = inflater.inflate(R.layout.shape_preview_dlg, container);

        view.findViewById(R.id.down_dlg_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        infoLayout  = view.findViewById(R.id.down_dlg_info_layout);
        unameTv = (TextView) view.findViewById(R.id.down_dlg_uname);
        descTv = (TextView) view.findViewById(R.id.down_dlg_desc);
        unameTv.setText(QQGroup);

        downloadbt = (Button)view.findViewById(R.id.down_dlg_down_bt);
        downloadbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before the callback, so the listener runs with the dialog closing;
                // without a listener the button only closes it.
                dismiss();
                if(downloadListener != null){
                    downloadListener.onClick(v);
                }
            }
        });

        infoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyQQGroup();
            }
        });
        infoLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                copyQQGroup();
                // Returning true consumes the long press, so the tap listener does not also fire
                // and the copy and toast happen once.
                return true;
            }
        });

        downloadbt.setText("使用");
        // TextUtils.equals is null-safe, so an item with a null sucaitype also gets its info row
        // hidden instead of throwing.
        if(!TextUtils.equals("shape", sucai.sucaitype)){
            infoLayout.setVisibility(View.GONE);
        }

        imgView = (AdaptiveImageView)view.findViewById(R.id.down_dlg_img);

        String url = sucai.downloadDialogPreviewUrl();
        AbsImageLoaderAdapter loaderAdapter = AbsImageLoaderAdapter.createLoaderAdapter(getActivity());
        loaderAdapter.displayImage(getActivity(), imgView, url, 2);

        return view;
    }

    /**
     * Both calls need getActivity(), so this only works while the fragment is attached; the toast
     * confirms the copy to the user.
     */
    void copyQQGroup(){
        WsUtil.copyToClipBoard(getActivity(), QQGroup);
        WsUtil.toastUser(getActivity(), "群号已经复制到剪切版");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        dlg.setCanceledOnTouchOutside(true);
        // Fragment-level cancelable also makes Back dismiss the dialog, matching the outside-touch
        // cancel set on the dialog itself.
        this.setCancelable(true);
        return dlg;
    }
}
