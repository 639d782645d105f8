/*
 * Connects the share screen's views to the fields of a NewShareActivity and sends their clicks to
 * its publish methods. It uses ButterKnife's Finder to look up each view by resource id. bind must
 * run after the layout has been set, because findRequiredView throws when a view is absent. unbind
 * clears only the stored view fields.
 */
package com.milelin.agao;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class NewShareActivity$$ViewBinder<T extends NewShareActivity> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The third argument only describes the binding and goes into the error message if the
        // view cannot be found.
        view = finder.findRequiredView(source, R.id.newshare_imgview, "field 'imageView'");
        // castView narrows the found View to the ImageView type of the field.
        target.imageView = finder.castView(view, R.id.newshare_imgview, "field 'imageView'");
        view = finder.findRequiredView(source, R.id.newshare_qq, "field 'qqShareView' and method 'publishQq'");
        target.qqShareView = view;
        // ButterKnife's debouncing listener ignores a second click that arrives before the first
        // one has finished posting, so a quick double tap does not start the same share twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.publishQq();
            }
        });
        view = finder.findRequiredView(source, R.id.newshare_wxfriend, "field 'wxFriendShareView' and method 'publishWxFriend'");
        target.wxFriendShareView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.publishWxFriend();
            }
        });
        view = finder.findRequiredView(source, R.id.newshare_wxpublic, "field 'wxPublicShareView' and method 'publishWxPublic'");
        target.wxPublicShareView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.publishWxPublic();
            }
        });
        view = finder.findRequiredView(source, R.id.newshare_weibo, "field 'weiboShareView' and method 'publishWeibo'");
        target.weiboShareView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.publishWeibo();
            }
        });
        view = finder.findRequiredView(source, R.id.newshare_qzone, "field 'qzoneShareView' and method 'publishQzone'");
        target.qzoneShareView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.publishQzone();
            }
        });
        view = finder.findRequiredView(source, R.id.newshare_publish, "field 'publishView' and method 'publishPic'");
        target.publishView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.publishPic();
            }
        });
        // The title image gets a click handler but no field, so unbind has nothing to clear for
        // it.
        view = finder.findRequiredView(source, R.id.title_right_iv, "method 'backHome'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.backHome();
            }
        });
    }

    /**
     * Only the field references are cleared. The click listeners stay on the views and still refer
     * to the target.
     */
    @Override public void unbind(T target) {
        target.imageView = null;
        target.qqShareView = null;
        target.wxFriendShareView = null;
        target.wxPublicShareView = null;
        target.weiboShareView = null;
        target.qzoneShareView = null;
        target.publishView = null;
    }
}
