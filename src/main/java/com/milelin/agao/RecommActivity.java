/*
 * Shows a RecommFrag below the shared title fragment and hands that title bar to the fragment so
 * it can customize it. addContentFrag first reuses any fragment already registered under the tag
 * "recommFrag", for example one the fragment manager restored after the activity was recreated.
 * Only then does it create a new one. It places the fragment in content_layout.
 */
package com.milelin.agao;

import android.os.Bundle;
import android.view.View;

import com.milelin.agao.fragments.RecommFrag;
import com.milelin.agao.fragments.TitleFrag;
import com.milelin.base.BaseActivity;

public class RecommActivity extends BaseActivity {
    RecommFrag recommFrag;
    TitleFrag titleFrag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recomm);
        titleFrag = (TitleFrag) getFragmentManager().findFragmentById(R.id.title_frag);
        addContentFrag();

    }

    void addContentFrag() {
        if (recommFrag == null) {
            // Looking it up by tag avoids adding a second copy next to one the system restored.
            recommFrag = (RecommFrag) getFragmentManager().findFragmentByTag("recommFrag");
            if (recommFrag == null)
                recommFrag = new RecommFrag();

        }
        titleFrag.setVisiable(View.VISIBLE);
        // The fragment is given the title bar before it is placed, so it can set the title itself.
        recommFrag.setCustomTitleView(titleFrag, this);
        setContentFrag(recommFrag, R.id.content_layout, "recommFrag");
    }
}
