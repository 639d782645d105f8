/*
 * Shows a one-tap guide, then opens BianshenActivity with the "onetap" flag, either after a delay
 * or on a tap on the layout or image. The first entry records in default SharedPreferences that
 * the guide was shown, which halves the delay on later visits.
 */
package com.milelin.agao.onetap;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.milelin.agao.BianshenActivity;
import com.milelin.agao.R;
import com.milelin.base.BaseActivity;

public class OnetapGuideActivity extends BaseActivity implements View.OnClickListener{
    static final String onetap_guide_showed="onetap_guide_showed";
    /**
     * Set by the first call to enterOnetap, so the delayed runnable and a tap cannot both start
     * the next screen.
     */
    boolean haveentered=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onetap_guide);
        findViewById(R.id.onetap_guidelayout).setOnClickListener(this);
        findViewById(R.id.onetap_guideimageview).setOnClickListener(this);

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean showed=mSharedPreferences.getBoolean(onetap_guide_showed, false);
        // 2400 ms on the first visit and 1200 ms once the preference is true.
        int delaytime=2400;
        if(showed) delaytime=1200;
        findViewById(R.id.onetap_guideimageview).postDelayed(new Runnable() {
            public void run() {
                enterOnetap();
            }
        }, delaytime);
    }
    @Override
    public void onClick(View v) {
        int id=v.getId();
        switch(id){
            case R.id.onetap_guidelayout:
            case R.id.onetap_guideimageview:
                enterOnetap();
                break;
        }
    }

    /**
     * commit writes the preference synchronously before the next activity starts. This screen then
     * finishes and is not kept on the back stack.
     */
    void enterOnetap(){
        if(!haveentered){
            haveentered=true;
            SharedPreferences pf = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor ed = pf.edit();
            ed.putBoolean(onetap_guide_showed, true);
            ed.commit();
            Intent intent=new Intent();
            intent.putExtra("flag", "onetap");
            intent.setClass(this, BianshenActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
