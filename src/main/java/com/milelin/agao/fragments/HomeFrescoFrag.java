/*
 * Shows the home screen: a pull-to-refresh, two-column grid of user pictures with a header that
 * holds an auto-scrolling slider and four action buttons. refresh fetches the first page of
 * /api/homelist and replaces homeList. loadMore requests page loadedpage and appends the result to
 * homeList. Both adapters read homeList directly, so it is the shared state that every grid cell
 * and slider page is drawn from. Clicks from slider pages, grid images, favor icons and header
 * buttons all reach the single onClick, which tells them apart by view id and reads the stored
 * position from the view's tag.
 */
package com.milelin.agao.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.CirclePageIndicator;
import com.milelin.agao.AgaoConfig;
import com.milelin.agao.AgaoHelper;
import com.milelin.agao.BodySucaiSelectActivity;
import com.milelin.agao.FaceActivity;
import com.milelin.agao.ImageEditActivity;
import com.milelin.agao.R;
import com.milelin.agao.RecommActivity;
import com.milelin.agao.UserpicActivity;
import com.milelin.agao.beans.AppData;
import com.milelin.agao.beans.FavorRet;
import com.milelin.agao.beans.SliderBean;
import com.milelin.agao.beans.UserPic;
import com.milelin.agao.beans.UserPicSlideList;
import com.milelin.agao.imageloader.AbsImageLoaderAdapter;
import com.milelin.agao.onetap.OnetapGuideActivity;
import com.milelin.agao.views.AutoScrollViewPager;
import com.milelin.agao.views.GridViewWithHeaderAndFooter;
import com.milelin.agao.views.PullToRefreshHeaderAndFooterGridView;
import com.milelin.base.AbsViewHolderAdapter;
import com.milelin.base.WaitingTask;
import com.milelin.base.WsUtil;
import com.milelin.base.net.WsNetInterface;
import com.milelin.base.webview.WsWebViewClient;

import org.apache.http.Header;

public class HomeFrescoFrag extends Fragment implements View.OnClickListener {

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        WsUtil.err("=====home onAttach");
    }

    /**
     * The view tree is inflated only while rootView is null, so the grid, slider and listeners are
     * kept when the fragment's view is recreated. The refresh at the end runs on every call, so
     * each time this fragment's view is created the first page is reloaded silently.
     */
    @SuppressLint("InflateParams") @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            View storeLayout = inflater.inflate(R.layout.home_native_layout,
                    null);
            sucaiGridview = (PullToRefreshHeaderAndFooterGridView) storeLayout
                    .findViewById(R.id.home_listview);

            headView = LayoutInflater.from(getActivity()).inflate(
                    R.layout.slider_layout, null);
            viewPager = (AutoScrollViewPager) headView
                    .findViewById(R.id.home_viewPager);


            sliderAdapter = new SliderAdapter();
            viewPager.setAdapter(sliderAdapter);
            // The slider advances one page every 5000 ms.
            viewPager.setInterval(5000);
            viewPager.startAutoScroll(5000);
            // Only pull-down works at first; a successful refresh switches to Mode.BOTH, which is
            // what enables pull-up and therefore loadMore.
            sucaiGridview.setMode(Mode.PULL_FROM_START);

            sucaiGridview
                    .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridViewWithHeaderAndFooter>() {

                        @Override
                        public void onPullDownToRefresh(
                                PullToRefreshBase<GridViewWithHeaderAndFooter> refreshView) {
                            refresh(getActivity(), true);
                        }

                        @Override
                        public void onPullUpToRefresh(
                                PullToRefreshBase<GridViewWithHeaderAndFooter> refreshView) {
                            loadMore();
                        }
                    });

            // The indicator is bound to viewPager, so its dots follow the slider's pages and page
            // count.
            mIndicator = (CirclePageIndicator) headView.findViewById(R.id.indicator);
            mIndicator.setViewPager(viewPager);
            GridViewWithHeaderAndFooter grid = sucaiGridview.getRefreshableView();
            // headView is added as a grid header, so the slider and action buttons scroll away
            // with the pictures.
            grid.addHeaderView(headView);
            grid.setNumColumns(2);
            grid.setVerticalSpacing(10);
            grid.setHorizontalSpacing(10);

            // The slider height is two thirds of size[0]; for example, size[0] = 1080 gives 1080 *
            // 2 / 3 = 720 px.
            int[] size = AgaoHelper.getDeviceScreenSize(getActivity());
            int height = size[0] * 2 / 3;
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height);
            viewPager.setLayoutParams(rlp);

            sucaiAdapter = new HomeSucaiAdapter(getActivity());
            sucaiGridview.setAdapter(sucaiAdapter);
            AbsImageLoaderAdapter loader =
                    AbsImageLoaderAdapter.createLoaderAdapter(getActivity());
            loader.setListViewScrollListener(getActivity(),
                    sucaiGridview.getRefreshableView());

            // The four header actions share this fragment's onClick, which maps each id to an
            // activity and an analytics event.
            headView.findViewById(R.id.midactionview1).setOnClickListener(this);
            headView.findViewById(R.id.midactionview2).setOnClickListener(this);
            headView.findViewById(R.id.midactionview3).setOnClickListener(this);
            headView.findViewById(R.id.midactionview4).setOnClickListener(this);

            rootView = storeLayout;
        }

        refresh(getActivity(), false);

        return rootView;
    }

    CirclePageIndicator mIndicator;

    /**
     * Redraws both adapters from whatever homeList currently holds, without any network request.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (this.sucaiAdapter != null)
            this.sucaiAdapter.notifyDataSetChanged();
        if (this.sliderAdapter != null)
            this.sliderAdapter.notifyDataSetChanged();
    }

    View headView;
    PullToRefreshHeaderAndFooterGridView sucaiGridview;
    AutoScrollViewPager viewPager;
    View rootView;
    /**
     * Counts the pages held in homeList and is also the page number sent by loadMore. For example,
     * refresh sets it to 1, so the next loadMore sends page "1"; if that page returns pictures
     * they are appended and it becomes 2.
     */
    int loadedpage = 0;

    /**
     * Needs a first page: while homeList is null it only ends the pull-up animation and sends
     * nothing.
     */
    public void loadMore() {
        if (homeList == null) {
            sucaiGridview.onRefreshComplete();
            return;
        }
        String session = WsNetInterface.getSession(getActivity());
        RequestParams rp = new RequestParams();
        // The session is added only when one exists, so the list is also requested for users who
        // are not logged in.
        if (!TextUtils.isEmpty(session))
            rp.put("session", session);
        rp.put("page", loadedpage + "");
        WsNetInterface.get_req(getActivity(), "/api/homelist", rp,
                new WsNetInterface.AsyncStringHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          String content) {
                        sucaiGridview.onRefreshComplete();
                        UserPicSlideList list = new UserPicSlideList(content);
                        if (list.isResultSuccess()) {
                            // A successful but empty page is treated as the end of the list.
                            // Switching back to PULL_FROM_START turns pull-up off until the next
                            // successful refresh sets Mode.BOTH again.
                            if (list.pics != null && list.pics.size() > 0) {
                                // New pictures are appended, and loadedpage advances, only when
                                // the current list already holds pictures.
                                if (homeList.pics != null && homeList.pics.size() > 0) {
                                    homeList.pics.addAll(list.pics);
                                    loadedpage++;
                                    sucaiAdapter.notifyDataSetChanged();
                                }
                            } else {
                                sucaiGridview.setMode(Mode.PULL_FROM_START);
                            }
                        } else if (getActivity() != null)
                            WsUtil.toastUser(getActivity(), list.getShowTip());
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String content, Throwable error) {
                        // getActivity returns null once the fragment is detached, so the toast is
                        // skipped in that case.
                        if (getActivity() != null)
                            WsUtil.toastUser(getActivity(), "网络连接失败");
                        // The pull animation is ended on failure as well as on success, so the
                        // spinner never stays visible.
                        sucaiGridview.onRefreshComplete();
                    }
                });
    }

    /**
     * Holds the latest server list: pics feeds the grid and sliders feeds the pager. It stays null
     * until the first successful refresh.
     */
    UserPicSlideList homeList;
    HomeSucaiAdapter sucaiAdapter;
    SliderAdapter sliderAdapter;

    /**
     * Grid adapter over homeList.pics. It reports 0 items while homeList or its pics list is null,
     * so setViewHolder is never asked for a position before data exists.
     */
    class HomeSucaiAdapter extends AbsViewHolderAdapter {

        public HomeSucaiAdapter(Context context) {
            super(context, R.layout.home_fresco_sucai_item);
        }

        @Override
        public int getCount() {
            int count = 0;
            if (homeList != null && homeList.pics != null)
                count += homeList.pics.size();
            return count;
        }

        @Override
        public ViewHolder generateViewHolder(View convertView) {
            HomePicViewHolder vh = new HomePicViewHolder();

            // Each picture is half of size[0] tall, which matches the two-column grid; for
            // example, size[0] = 1080 gives 540 px.
            int imgheight =
                    AgaoHelper.getDeviceScreenSize(getActivity())[0] / 2;

            vh.mainDrawee = (ImageView) convertView.findViewById(R.id.homeitem_main_drawee);
            LinearLayout.LayoutParams headLinePara = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, imgheight);
            vh.mainDrawee.setLayoutParams(headLinePara);

            vh.favorimg = (ImageView) convertView
                    .findViewById(R.id.homeitem_favor);
            vh.favortext = (TextView) convertView
                    .findViewById(R.id.homeitem_favortext);

            // Both views send clicks to the fragment's onClick. Their positions are set in
            // setViewHolder rather than here because holders are reused for different rows.
            vh.mainDrawee.setOnClickListener(HomeFrescoFrag.this);
            vh.favorimg.setOnClickListener(HomeFrescoFrag.this);
            return vh;
        }

        @Override
        public void setViewHolder(int position, View convertView,
                                  ViewHolder viewHolder, boolean iscreate) {
            if (getActivity() == null)
                return;

            UserPic pic = homeList.pics.get(position);
            HomePicViewHolder vh = (HomePicViewHolder) viewHolder;

            vh.favortext.setText(pic.favorcount + "  赞过");
            if (pic.isFavored()) {
                vh.favorimg.setImageResource(R.drawable.favored);
            } else {
                vh.favorimg.setImageResource(R.drawable.favor);
            }
            // The favor icon stores its position in the plain tag, while the image uses the keyed
            // tag R.string.albumOk. onClick reads each one from the matching slot.
            vh.favorimg.setTag(position);

            String url = WsNetInterface.fixRelativeUrl(pic.picurl);
            String thumburl = WsNetInterface.fixRelativeUrl(pic.thumburl);

            AbsImageLoaderAdapter ila = AbsImageLoaderAdapter.createLoaderAdapter(getActivity());
            ila.displayImage(getActivity(), vh.mainDrawee, url, 2);

            vh.mainDrawee.setTag(R.string.albumOk, position);
        }

    }

    /**
     * Keeps the item's views after a single lookup, so rebinding a recycled cell needs no
     * findViewById calls.
     */
    static class HomePicViewHolder extends AbsViewHolderAdapter.ViewHolder {
        public ImageView mainDrawee;
        public ImageView favorimg;
        public TextView favortext;

    }

    /**
     * Requests the list without a page parameter and replaces homeList as a whole. It resets
     * loadedpage to 1 and enables pull-up. showToast is true only for a user's pull-down, so the
     * load started from onCreateView gives no success toast.
     */
    public void refresh(final Activity activity, final boolean showToast) {
        String session = WsNetInterface.getSession(activity);
        RequestParams rp = new RequestParams();
        if (!TextUtils.isEmpty(session))
            rp.put("session", session);
        WsNetInterface.get_req(getActivity(), "/api/homelist", rp,
                new WsNetInterface.AsyncStringHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          String content) {
                        UserPicSlideList list = new UserPicSlideList(content);
                        if (list.isResultSuccess()) {
                            if (showToast)
                                WsUtil.toastUser(activity, "刷新成功");
                            sucaiGridview.setMode(Mode.BOTH);
                            homeList = list;
                            loadedpage = 1;
                            sucaiAdapter.notifyDataSetChanged();
                            sliderAdapter.notifyDataSetChanged();
                            sucaiGridview.setMode(Mode.BOTH);
                        } else if (getActivity() != null)
                            WsUtil.toastUser(activity, list.getShowTip());

                        // Runs for success and for a failure reported by the server, ending any
                        // pull-down animation in both cases.
                        sucaiGridview.onRefreshComplete();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String content, Throwable error) {
                        if (getActivity() != null)
                            WsUtil.toastUser(activity, "网络连接失败");

                        sucaiGridview.onRefreshComplete();
                    }
                });
    }

    /**
     * A single handler serves every clickable view in this fragment; the case is chosen by view
     * id.
     */
    @Override
    public void onClick(View v) {
        UserPic pic;
        switch (v.getId()) {
            // Slider pages get the button1 id and their page index as tag in instantiateItem.
            case android.R.id.button1:
                int position = (Integer) v.getTag();
                SliderBean bean = homeList.sliders.get(position);
                AgaoHelper.sliderJump(getActivity(), bean.targeturl, bean.name);
                break;
            case R.id.homeitem_main_drawee:
                position = (Integer) v.getTag(R.string.albumOk);
                pic = homeList.pics.get(position);
                UserpicActivity.gotoUserpicActivity(getActivity(), pic);
                break;
            // Toggling a favor requires login; otherwise the login dialog opens and no request is
            // sent. A waiting dialog is shown while the request runs and is dismissed in both
            // callbacks.
            case R.id.homeitem_favor:
                position = (Integer) v.getTag();
                pic = homeList.pics.get(position);
                // Captured as final so the callback can update this same UserPic object inside
                // homeList.
                final UserPic doingPic = pic;
                AppData appsettings = AgaoConfig.getAppdata(getActivity());

                if (appsettings.isUserLogin()) {
                    final ImageView imgview = (ImageView) v;
                    final Dialog dlg = WaitingTask.showWait(getActivity(), "请稍候..");
                    WsWebViewClient.triggerpicfavor(getActivity(), pic.uuid,
                            appsettings.user.session,
                            new WsNetInterface.AsyncStringHandler() {
                                @Override
                                public void onSuccess(int statusCode,
                                                      Header[] headers, String content) {
                                    dlg.dismiss();
                                    FavorRet fr = new FavorRet(content);
                                    if (fr.isResultSuccess()) {
                                        // The server's favored state and count are written back
                                        // into the list item, so later redraws by the adapter show
                                        // them too. The visible icon and text are also changed
                                        // directly, without notifying the adapter.
                                        doingPic.favored = fr.favored;
                                        doingPic.favorcount = fr.favorcount;
                                        if (doingPic.isFavored()) {
                                            imgview.setImageResource(R.drawable.favored);
                                        } else {
                                            imgview.setImageResource(R.drawable.favor);
                                        }
                                        // The count text is found through the icon's parent, so
                                        // homeitem_favortext must share that parent in the item
                                        // layout.
                                        View parentview = (View) v.getParent();
                                        TextView tview = (TextView) parentview.findViewById(R.id.homeitem_favortext);
                                        tview.setText(doingPic.favorcount + "  赞过");
                                    } else if (getActivity() != null)
                                        WsUtil.toastUser(getActivity(), fr.getShowTip());
                                }

                                @Override
                                public void onFailure(int statusCode,
                                                      Header[] headers, String content,
                                                      Throwable error) {
                                    dlg.dismiss();
                                    if (getActivity() != null)
                                        WsUtil.toastUser(getActivity(), "网络连接失败");
                                }
                            });
                } else {
                    AgaoHelper.opengologindlg(getActivity());
                }

                break;
            // Each header action opens its activity and then records an analytics event with a
            // fixed key.
            case R.id.midactionview1:
                gotoRecommActivity();
                MobclickAgent.onEvent(getActivity(), "mmclick4");
                break;
            case R.id.midactionview2:
                gotoImageEditActivity();
                MobclickAgent.onEvent(getActivity(), "mmclick5");
                break;
            case R.id.midactionview3:
                gotoBodyActivity();
                MobclickAgent.onEvent(getActivity(), "mmclick6");
                break;
            case R.id.midactionview4:
                gotoFaceActivity();
                MobclickAgent.onEvent(getActivity(), "mmclick7");
                break;
            default:
                break;
        }
    }

    void gotoRecommActivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), RecommActivity.class);
        startActivity(intent);
    }

    void gotoOnetapActivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), OnetapGuideActivity.class);
        startActivity(intent);
    }

    void gotoBodyActivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), BodySucaiSelectActivity.class);
        intent.putExtra("IntentParam_FaceUsingType", "body");
        startActivity(intent);
    }

    void gotoFaceActivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), FaceActivity.class);
        startActivity(intent);
    }

    void gotoImageEditActivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), ImageEditActivity.class);
        startActivity(intent);
    }

    /**
     * Pager adapter over homeList.sliders. It reports 0 pages while the fragment is detached or
     * there is no data, so the slider stays empty until the first load.
     */
    class SliderAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            if (getActivity() != null)
                if (homeList != null && homeList.sliders != null)
                    return homeList.sliders.size();
            return 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its ImageView itself, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (getActivity() == null)
                return null;
            SliderBean slider = homeList.sliders.get(position);

            ImageView imgview = new ImageView(getActivity());
            // The grey background fills the page area until an image covers it. FIT_XY stretches
            // the image to the full pager size without keeping its aspect ratio.
            imgview.setBackgroundColor(Color.parseColor("#d7d6d6"));
            ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            imgview.setLayoutParams(p);
            imgview.setScaleType(ImageView.ScaleType.FIT_XY);
            String url = WsNetInterface.fixRelativeUrl(slider.picurl);

            AbsImageLoaderAdapter ila = AbsImageLoaderAdapter.createLoaderAdapter(getActivity());
            ila.displayImage(getActivity(), imgview, url, 2);

            container.addView(imgview);
            // Every page shares the button1 id, which routes its click to the slider case in
            // onClick; the position tag tells the pages apart.
            imgview.setId(android.R.id.button1);
            imgview.setTag(position);
            imgview.setOnClickListener(HomeFrescoFrag.this);
            return imgview;
        }

        /**
         * Removes the page view that the pager releases, matching the addView in instantiateItem.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewGroup) container).removeView((View) object);
        }

    }
}
