/*
 * Binds the four views of OnetapEditActivity's layout to its fields through ButterKnife and sends
 * taps on three of them to the activity's beautify, save and change handlers. bind must run after
 * the layout is set, and unbind clears the fields again.
 */
package com.milelin.agao.onetap;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.milelin.agao.R;

public class OnetapEditActivity$$ViewBinder<T extends com.milelin.agao.onetap.OnetapEditActivity> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails with an error naming this description when the id is missing from
        // the layout, so every id here must exist. The string only feeds that message.
        view = finder.findRequiredView(source, R.id.onetap_edit_beautify, "field 'beautifyView' and method 'beautifyImage'");
        target.beautifyView = view;
        // The debouncing listener drops a tap that arrives while an earlier one is still being
        // dispatched, so a quick double tap runs beautifyImage once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
                android.view.View p0
            ) {
                target.beautifyImage();
            }
        });
        view = finder.findRequiredView(source, R.id.onetap_edit_saveshare, "field 'saveView' and method 'saveImage'");
        target.saveView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
                android.view.View p0
            ) {
                target.saveImage();
            }
        });
        view = finder.findRequiredView(source, R.id.onetap_edit_change, "field 'changeView' and method 'changeSucai'");
        target.changeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
                android.view.View p0
            ) {
                target.changeSucai();
            }
        });
        // The container is used as a FrameLayout by the activity, so the found View is cast to
        // that type before it is stored.
        view = finder.findRequiredView(source, R.id.onetap_imgContainer, "field 'imageContainer'");
        target.imageContainer = finder.castView(view, R.id.onetap_imgContainer, "field 'imageContainer'");
    }

    /**
     * Only the four field references are cleared. The click listeners set in bind stay attached to
     * the views.
     */
    @Override public void unbind(T target) {
        target.beautifyView = null;
        target.saveView = null;
        target.changeView = null;
        target.imageContainer = null;
    }
}
