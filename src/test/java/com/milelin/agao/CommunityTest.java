/*
 * Tests the community screens end to end under Robolectric against the running StubServer. They
 * check what the lists show, how they page, favour toggles and deletes, and that late answers land
 * in the right place. Each test launches the app through AppTest.launch, sometimes after loginDemo
 * has saved a user. It then acts through click, pull and row, and waits with waitFor until the
 * network answers show. Tests that lock StubApi.class make the server hold its answers so user
 * actions come first, while post and login change server data directly, behind the app's back.
 */
package com.milelin.agao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.milelin.agao.beans.AppData;
import com.milelin.agao.beans.WsUser;
import com.milelin.agao.fragments.TabbarFrag;
import com.milelin.agao.fragments.TitleFrag;
import com.milelin.agao.views.PullToRefreshHeaderAndFooterGridView;
import com.milelin.base.webview.WsWebViewLayout;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubApi;
import stubserver.StubServer;

/**
 * The community screens (home feed, recommended lists, picture detail, member centre) against the stub
 * server's seeded pictures: home shows the recommended ones newest first (p08 p07 p06 p05 | p04 p03
 * p02 p01), four to a page; demo (u1) owns p12 p10 p08 p04 p01 and favours p02 p03 p07.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest extends AppTest {

	/** POSTs form to the stub server and returns its answer. */
	static String post(String path, String form) throws Exception {
		// StubServer.start() supplies the base URL that path is appended to.
		HttpURLConnection c = (HttpURLConnection) new URL(StubServer.start() + path).openConnection();
		// Setting doOutput makes HttpURLConnection send a POST. The form goes as raw UTF-8, and a
		// non-2xx answer throws from getInputStream.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static String login(String name) throws Exception {
		// Each seeded account uses its own name as its password. The answer is the user JSON that
		// WsUser parses, and its session field is used by later direct posts.
		return post("/api/login", "user=" + name + "&password=" + name);
	}

	/** Logs demo in as the web bridge's login action leaves it: the user saved in AppData. */
	static void loginDemo() throws Exception {
		// These are the same steps as the bridge's login action, minus closing a page. Because
		// savePrefs writes the user, the next launch() starts logged in as demo.
		AppData data = AgaoConfig.getAppdata(RuntimeEnvironment.getApplication());
		data.user = new WsUser(login("demo"));
		data.savePrefs(RuntimeEnvironment.getApplication());
	}

	/** Drags ptr as a finger would: down from its top, or up from its bottom once the list shows its end. */
	static void pull(PullToRefreshBase<? extends AbsListView> ptr, boolean up) {
		// Pull-to-refresh only starts at an edge, so the list is first scrolled to the end being
		// pulled from. It scrolls one screen at a time, at most 50 times, idling 100 ms after
		// each.
		AbsListView list = ptr.getRefreshableView();
		idle(100);
		for (int i = 0; i < 50 && list.canScrollList(up ? 1 : -1); i++) {
			list.scrollListBy(up ? list.getHeight() : -list.getHeight());
			idle(100);
		}
		// The drag spans 80% of the height. On an 800 px view, a pull-up runs from y=720 to y=80
		// in ten moves 10 ms apart, with the up event at 120 ms.
		float x = ptr.getWidth() / 2f, from = ptr.getHeight() * (up ? 0.9f : 0.1f), to = ptr.getHeight() * (up ? 0.1f : 0.9f);
		long t = SystemClock.uptimeMillis();
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
		for (int i = 1; i <= 10; i++)
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, to, 0));
	}

	static int count(PullToRefreshBase<? extends AbsListView> ptr) {
		// Header and footer wrappers are unwrapped, so the count is of pictures only.
		return innerAdapter(ptr.getRefreshableView().getAdapter()).getCount();
	}

	/** The shown row of picture pos: the list is scrolled until the view tagId tagged pos is laid out. */
	static View row(PullToRefreshBase<? extends AbsListView> ptr, int tagId, int pos) {
		AbsListView list = ptr.getRefreshableView();
		// Each position is selected in turn until some laid-out row has a tagId view whose tag is
		// Integer pos. If every position is tried without a match, the test fails.
		for (int first = 0; first < list.getAdapter().getCount(); first++) {
			list.setSelection(first);
			idle(100);
			for (int i = 0; i < list.getChildCount(); i++) {
				View tagged = list.getChildAt(i).findViewById(tagId);
				if (tagged != null && Integer.valueOf(pos).equals(tagged.getTag()))
					return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + pos);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static int resId(Drawable d) {
		// Robolectric records the resource a drawable was created from, so tests can compare icons
		// by resource id.
		return shadowOf(d).getCreatedFromResId();
	}

	/**
	 * Home loads four pictures, a pull-up adds the next four, and tapping the second picture's
	 * image opens its detail.
	 */
	@Test
	public void homeGridShowsServerPicturesPagesAndOpensDetail() throws Exception {
		MainActivity main = launch();
		PullToRefreshHeaderAndFooterGridView grid = main.findViewById(R.id.home_listview);
		assertTrue(waitFor(() -> count(grid) == 4));
		assertEquals("1  赞过", text(row(grid, R.id.homeitem_favor, 0), R.id.homeitem_favortext));
		pull(grid, true);
		assertTrue(waitFor(() -> count(grid) == 8));
		assertEquals("2  赞过", text(row(grid, R.id.homeitem_favor, 7), R.id.homeitem_favortext));

		click(row(grid, R.id.homeitem_favor, 1).findViewById(R.id.homeitem_main_drawee));
		UserpicActivity detail = startNext(main);
		assertEquals("汤姆", detail.titleTextView.getText().toString());
		assertEquals("夜景", detail.contentTextView.getText().toString());
	}

	@Test
	public void homeSlidersAutoScrollAndOpenTheirTargets() throws Exception {
		MainActivity main = launch();
		com.milelin.agao.views.AutoScrollViewPager pager = main.findViewById(R.id.home_viewPager);
		// Four sliders arrive. The first opens a WebActivity at the server's summer page.
		assertTrue(waitFor(() -> pager.getAdapter().getCount() == 4));
		click(pager.findViewWithTag(0));
		Intent web = nextStarted(main);
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(StubServer.start() + "/mobile/home/summer", web.getStringExtra("IntentParam_URL"));

		// Every 5 s the next slider shows; after the last comes the first, and only the pages
		// beside the shown one stay in the pager.
		for (int i = 1; i <= 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
			// Trace: after 5, 10 and 15 s the items are 1, 2 and 3; after 20 s it is 0 (4 % 4);
			// after 25 s it is 1 again.
			assertEquals(i % 4, pager.getCurrentItem());
			assertTrue(pager.getChildCount() <= 3);
		}
		// The second slider opens the image editor, with its slider params passed as an extra.
		click(pager.findViewWithTag(1));
		Intent diy = nextStarted(main);
		assertEquals(ImageEditActivity.class.getName(), diy.getComponent().getClassName());
		assertEquals("sticker,1", diy.getStringExtra("IntentParam_SliderParams"));
	}

	@Test
	public void homeActionViewsOpenTheirScreens() throws Exception {
		MainActivity main = launch();
		Class<?>[] targets = { RecommActivity.class, ImageEditActivity.class, BodySucaiSelectActivity.class, FaceActivity.class };
		int[] ids = { R.id.midactionview1, R.id.midactionview2, R.id.midactionview3, R.id.midactionview4 };
		// Clicking from last to first checks the class of each started screen for views 4 to 2.
		// The intent from the first view stays queued, so startNext can launch it.
		for (int i = 3; i >= 0; i--) {
			click(main.findViewById(ids[i]));
			if (i > 0)
				assertEquals(targets[i].getName(), nextStarted(main).getComponent().getClassName());
		}
		// The first view's screen, the recommended list, is started and fills.
		RecommActivity recomm = startNext(main);
		PullToRefreshListView list = recomm.findViewById(R.id.recomm_listview);
		assertTrue(waitFor(() -> count(list) == 4));
		assertEquals("新的一天", text(row(list, R.id.recomm_item_favor, 0), R.id.recomm_item_content));
	}

	@Test
	public void recommendedTabsFillPageShareFavourAndOpenDetail() throws Exception {
		// A logged-in user is needed for the favour tap below to reach the server.
		loginDemo();
		MainActivity main = launch();
		// The second tab cell shows the recommended list inside MainActivity.
		click(main.findViewById(R.id.tabbar_cell2));
		PullToRefreshListView list = main.findViewById(R.id.recomm_listview);
		assertTrue(waitFor(() -> count(list) == 4));
		assertEquals("新的一天", text(row(list, R.id.recomm_item_favor, 0), R.id.recomm_item_content));
		// A pull-up adds the second page of four; the eighth row comes from that page.
		pull(list, true);
		assertTrue(waitFor(() -> count(list) == 8));
		assertEquals("一键变身", text(row(list, R.id.recomm_item_favor, 7), R.id.recomm_item_content));

		TitleFrag title = (TitleFrag) main.getFragmentManager().findFragmentById(R.id.title_frag);
		// The title's right tab reloads the list in its other order, again four to a page.
		click(title.getView().findViewById(R.id.title_tab_right));
		assertTrue(waitFor(() -> count(list) == 4));
		View top = row(list, R.id.recomm_item_favor, 0);
		assertEquals("变身古装", text(top, R.id.recomm_item_content));
		assertEquals("3 赞", text(top, R.id.recomm_item_favor));

		TextView favor = top.findViewById(R.id.recomm_item_favor);
		// Demo already favours the top picture, so the tap takes its count from 3 to 2 and its
		// icon back to the plain one.
		click(favor);
		assertTrue(waitFor(() -> favor.getText().toString().equals("2  赞")));
		assertEquals(R.drawable.icon_favor, resId(favor.getCompoundDrawables()[0]));

		// Share opens a ShareDialog at once, without a server round trip.
		click(top.findViewById(R.id.recomm_item_share));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		click(top.findViewById(R.id.recomm_item_mainimg));
		UserpicActivity detail = startNext(main);
		assertEquals("汤姆", detail.titleTextView.getText().toString());
	}

	static String names(PullToRefreshListView list) {
		// Every row is scrolled into view in turn, and their content texts are joined with spaces
		// in list order.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count(list); i++)
			sb.append(i == 0 ? "" : " ").append(text(row(list, R.id.recomm_item_favor, i), R.id.recomm_item_content));
		return sb.toString();
	}

	/**
	 * Each title tab keeps its own list and its own page count when the user switches between
	 * them.
	 */
	@Test
	public void recommendedTabsEachPageOnFromTheirOwnPage() throws Exception {
		MainActivity main = launch();
		click(main.findViewById(R.id.tabbar_cell2));
		PullToRefreshListView list = main.findViewById(R.id.recomm_listview);
		View tabs = ((TitleFrag) main.getFragmentManager().findFragmentById(R.id.title_frag)).getView();
		assertTrue(waitFor(() -> count(list) == 4));
		click(tabs.findViewById(R.id.title_tab_right));
		assertTrue(waitFor(() -> count(list) == 4));
		pull(list, true);
		assertTrue(waitFor(() -> count(list) == 8));
		// Back on 最新 (one page shown), then on 最热 (two): each pages on from its own page to its last picture.
		String[] all = { "新的一天 边框效果 滤镜试试 猫咪 我的头像 夜景 贴纸大作战 一键变身 周末涂鸦 变身古装 我的新发型 海边的下午",
				"变身古装 夜景 海边的下午 滤镜试试 我的头像 一键变身 我的新发型 新的一天 边框效果 猫咪 贴纸大作战 周末涂鸦" };
		for (int tab = 0; tab < 2; tab++) {
			click(tabs.findViewById(tab == 0 ? R.id.title_tab_left : R.id.title_tab_right));
			// The count right after the click is the tab's kept list, with no reload awaited: 4
			// for the first tab and 8 for the second.
			assertEquals(tab == 0 ? 4 : 8, count(list));
			// Pull-ups continue until the mode drops from BOTH to PULL_FROM_START, which happens
			// once the empty page after the last has arrived. With 12 pictures, that takes 3 pulls
			// from one page and 2 from two pages.
			for (int i = 0; i < 3 && list.getMode() == PullToRefreshBase.Mode.BOTH; i++) {
				pull(list, true);
				idle(500);
				assertTrue(waitFor(() -> !list.isRefreshing()));
			}
			assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, list.getMode());
			assertEquals(all[tab], names(list));
		}
	}

	@Test
	public void recommendedAnswersStayWithTheTabOrScreenTheUserLeft() throws Exception {
		// The stub server holds its answers while StubApi is locked, so what the user does meanwhile comes first.
		loginDemo();
		MainActivity main = launch();
		click(main.findViewById(R.id.midactionview1));
		// The screen is built through a controller so the test can pause and destroy it while an
		// answer is still pending.
		ActivityController<RecommActivity> recomm = Robolectric.buildActivity(RecommActivity.class, nextStarted(main)).setup();
		PullToRefreshListView shown = recomm.get().findViewById(R.id.recomm_listview);
		assertTrue(waitFor(() -> count(shown) == 4));
		TextView favor = row(shown, R.id.recomm_item_favor, 0).findViewById(R.id.recomm_item_favor);
		// 赞 tapped, then back closes the wait and the screen before the answer comes.
		synchronized (StubApi.class) {
			favor.performClick();
			ShadowDialog.getLatestDialog().cancel();
			recomm.pause().stop().destroy();
		}
		// The late favour answer is still applied to the row's text after its screen is gone,
		// showing one favour.
		assertTrue(waitFor(() -> favor.getText().toString().equals("1  赞")));

		// 最新 reloads on a result; the user turns to 最热 (already shown once) before the answer comes.
		click(main.findViewById(R.id.tabbar_cell2));
		PullToRefreshListView list = main.findViewById(R.id.recomm_listview);
		View tabs = ((TitleFrag) main.getFragmentManager().findFragmentById(R.id.title_frag)).getView();
		assertTrue(waitFor(() -> count(list) == 4));
		click(tabs.findViewById(R.id.title_tab_right));
		assertTrue(waitFor(() -> count(list) == 4 && text(row(list, R.id.recomm_item_favor, 0), R.id.recomm_item_content).equals("变身古装")));
		// Back on the first tab; the result inside the lock makes it reload.
		click(tabs.findViewById(R.id.title_tab_left));
		synchronized (StubApi.class) {
			// The request code and RESULT_CANCELED only need to trigger the result handling. The
			// right-tab tap is queued in the same lock, before the reload's answer.
			shadowOf(main).callOnActivityResult(10103, Activity.RESULT_CANCELED, null);
			tabs.findViewById(R.id.title_tab_right).performClick();
		}
		idle(500);
		assertTrue(waitFor(() -> !list.isRefreshing()));
		// The late answer for the first tab must not replace the second tab's list that is now
		// shown.
		assertEquals("变身古装", text(row(list, R.id.recomm_item_favor, 0), R.id.recomm_item_content));
	}

	@Test
	public void pictureDetailShowsFavoursLikedUsersShareAndComments() throws Exception {
		loginDemo();
		MainActivity main = launch();
		PullToRefreshHeaderAndFooterGridView grid = main.findViewById(R.id.home_listview);
		assertTrue(waitFor(() -> count(grid) == 4));
		// The second home picture is p07, which demo favours.
		click(row(grid, R.id.homeitem_favor, 1).findViewById(R.id.homeitem_main_drawee));
		UserpicActivity detail = startNext(main);

		assertEquals("2015-06-07 22:10", detail.timeTextView.getText().toString());
		// 已赞 marks demo's existing favour. The main image, the two liked faces and the count then
		// load asynchronously.
		assertEquals("已赞", detail.favorTextView.getText().toString());
		assertTrue(waitFor(() -> detail.mainImageView.getDrawable() != null));
		LinearLayout liked = detail.favoredUserLayout;
		assertTrue(waitFor(() -> liked.getChildCount() == 2));
		assertEquals("2", detail.favoredCountTextView.getText().toString());
		String comments = shadowOf(detail.weblayout.webview.getRefreshableView()).getLastLoadedUrl();
		// Comments are a web page for p07, loaded with demo's session in the query.
		assertTrue(comments, comments.startsWith(StubServer.start() + "/mobile/piccomment/p07?session="));

		click(detail.favorTextView);
		// Unfavouring changes the button text and then removes demo from the liked faces, taking
		// the count to 1.
		assertTrue(waitFor(() -> detail.favorTextView.getText().toString().equals("1  赞")));
		assertTrue(waitFor(() -> liked.getChildCount() == 1 && detail.favoredCountTextView.getText().toString().equals("1")));

		click(detail.shareTextView);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
	}

	@Test
	public void memberCentreShowsOwnPicturesPagesDeletesAndOpensSettings() throws Exception {
		loginDemo();
		MainActivity main = launch();
		click(main.findViewById(R.id.title_left_bt));
		MemCenterActivity mem = startNext(main);
		PullToRefreshListView list = mem.findViewById(R.id.mem_listview);
		// Demo owns five pictures: four show on the first page and the fifth after a pull-up.
		assertTrue(waitFor(() -> count(list) == 4));
		assertEquals("演示用户", text(mem.contentView, R.id.mem_head_info));
		assertEquals("5\n作品", text(mem.contentView, R.id.mem_top_zp_tv));
		pull(list, true);
		assertTrue(waitFor(() -> count(list) == 5));
		assertEquals("2015-06-01 10:00", text(row(list, R.id.homepage_item_delete, 4), R.id.homepage_item_time));

		// The delete icon asks for confirmation first; the server delete happens only when the
		// dialog's button is pressed.
		click(row(list, R.id.homepage_item_delete, 0).findViewById(R.id.homepage_item_delete));
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm instanceof ConfirmDialog);
		click(confirm.findViewById(R.id.confirm_dlg_bt));
		assertTrue(waitFor(() -> text(mem.contentView, R.id.mem_top_zp_tv).equals("4\n作品")));
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals("2015-06-10 12:00", text(row(list, R.id.homepage_item_delete, 0), R.id.homepage_item_time));

		// demo deletes p10 on another phone; here a pull-down is answered (the server held till then)
		// only after the user has asked to delete p08, the second picture: p08 is the one deleted.
		post("/api/delpic", "uuid=p10&session=" + new JSONObject(login("demo")).getString("session"));
		synchronized (StubApi.class) {
			// Inside the lock, the pull-down and the tap on the second row's delete are both
			// queued before any answer arrives.
			pull(list, false);
			click(row(list, R.id.homepage_item_delete, 1).findViewById(R.id.homepage_item_delete));
		}
		confirm = ShadowDialog.getLatestDialog();
		// The reloaded list no longer holds p10, yet the open dialog still refers to the picture
		// that was tapped.
		assertTrue(waitFor(() -> text(row(list, R.id.homepage_item_delete, 0), R.id.homepage_item_time).equals("2015-06-08 16:45")));
		click(confirm.findViewById(R.id.confirm_dlg_bt));
		// Five pictures minus the three now deleted leaves 2.
		assertTrue(waitFor(() -> text(mem.contentView, R.id.mem_top_zp_tv).equals("2\n作品")));
		assertEquals("2015-06-04 20:40", text(row(list, R.id.homepage_item_delete, 0), R.id.homepage_item_time));

		click(mem.findViewById(R.id.mem_setting_tv));
		// The settings entry opens a WebActivity flagged as the settings page.
		Intent setting = nextStarted(mem);
		assertEquals(WebActivity.class.getName(), setting.getComponent().getClassName());
		assertTrue(setting.getBooleanExtra("IntentParam_isSettingPage", false));
	}

	@Test
	public void titleAndTabBarsAddedToAContainerShowThere() throws Exception {
		MainActivity main = launch();
		TitleFrag title = new TitleFrag();
		TabbarFrag tabbar = new TabbarFrag();
		// The fragments are added at run time to content_layout, not to their usual places. Both
		// views must hang directly from it, and tab cell 4 from the tab bar's own view.
		main.getFragmentManager().beginTransaction().add(R.id.content_layout, title).add(R.id.content_layout, tabbar).commitNow();
		View content = main.findViewById(R.id.content_layout);
		assertSame(content, title.getView().getParent());
		assertSame(content, tabbar.getView().getParent());
		assertSame(tabbar.getView(), tabbar.getCellViewByIdx(4).getParent());
	}

	@Test
	public void mainRefreshesShownTabAfterLoginAndOnResult() throws Exception {
		MainActivity main = launch();
		click(main.findViewById(R.id.tabbar_cell2));
		TitleFrag title = (TitleFrag) main.getFragmentManager().findFragmentById(R.id.title_frag);
		// The second order is shown logged out, so the top picture's icon is the plain one.
		click(title.getView().findViewById(R.id.title_tab_right));
		PullToRefreshListView list = main.findViewById(R.id.recomm_listview);
		assertTrue(waitFor(() -> count(list) == 4));
		TextView favor = row(list, R.id.recomm_item_favor, 0).findViewById(R.id.recomm_item_favor);
		assertEquals(R.drawable.icon_favor, resId(favor.getCompoundDrawables()[0]));

		// Logged out, the title's left button opens the login page; its bridge logs demo in.
		click(main.findViewById(R.id.title_left_bt));
		WebActivity web = startNext(main);
		WsWebViewLayout layout = web.findViewById(R.id.weblayout);
		// The bridge is called directly with the URL a page would navigate to, the user JSON
		// URL-encoded as its param.
		String user = login("demo");
		// Pausing main around the bridge call follows the real order: main is paused while the web
		// page is on top and resumes after it closes.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		layout.webview.wsWebViewClient.shouldOverrideUrlLoading(layout.webview.getRefreshableView(),
				"WsJs://login?param=" + URLEncoder.encode(user, "UTF-8"));
		// The login action saves the user and finishes the web page through accountChanged.
		assertTrue(web.isFinishing());
		idle(100);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
		// After resuming, the list reloads and shows demo's favour as the selected icon.
		assertTrue(waitFor(() -> count(list) == 4
				&& resId(((TextView) row(list, R.id.recomm_item_favor, 0).findViewById(R.id.recomm_item_favor))
						.getCompoundDrawables()[0]) == R.drawable.icon_favor_select));

		// Another member favours p01; a result coming back reloads the shown tab.
		String anna = new JSONObject(login("anna")).getString("session");
		// The second member's favour is made behind the app's back, so only a reload can show it.
		post("/api/picfavor", "uuid=p01&session=" + anna);
		// Any activity result makes main reload the shown tab.
		shadowOf(main).callOnActivityResult(10103, Activity.RESULT_CANCELED, null);
		assertTrue(waitFor(() -> count(list) == 4 && text(row(list, R.id.recomm_item_favor, 1), R.id.recomm_item_content).equals("海边的下午")));
		assertEquals("3 赞", text(row(list, R.id.recomm_item_favor, 1), R.id.recomm_item_favor));
	}

	@Test
	public void pagingRules() throws Exception {
		// Home: the page after the last is empty and stops pull-up; a pull-down starts again at the first page.
		loginDemo();
		MainActivity main = launch();
		PullToRefreshHeaderAndFooterGridView grid = main.findViewById(R.id.home_listview);
		assertTrue(waitFor(() -> count(grid) == 4));
		pull(grid, true);
		assertTrue(waitFor(() -> count(grid) == 8));
		// The third page comes back empty, which switches the grid to pull-down only and keeps the
		// eight pictures shown.
		pull(grid, true);
		assertTrue(waitFor(() -> grid.getMode() == PullToRefreshBase.Mode.PULL_FROM_START));
		assertEquals(8, count(grid));
		// A pull-down drops back to the first page and allows pull-up again.
		pull(grid, false);
		assertTrue(waitFor(() -> count(grid) == 4 && grid.getMode() == PullToRefreshBase.Mode.BOTH));
		pull(grid, true);
		assertTrue(waitFor(() -> count(grid) == 8));
		assertEquals("2  赞过", text(row(grid, R.id.homeitem_favor, 7), R.id.homeitem_favortext));

		// Member centre: after more pull-downs, pull-up still asks for the page after the first.
		click(main.findViewById(R.id.title_left_bt));
		MemCenterActivity mem = startNext(main);
		PullToRefreshListView list = mem.findViewById(R.id.mem_listview);
		assertTrue(waitFor(() -> count(list) == 4));
		// Two pull-downs each reload page one. The next pull-up must still ask for page two and
		// add the fifth picture.
		for (int i = 0; i < 2; i++) {
			pull(list, false);
			idle(500);
			assertTrue(waitFor(() -> count(list) == 4 && !list.isRefreshing()));
		}
		pull(list, true);
		assertTrue(waitFor(() -> count(list) == 5));
	}

	@Test
	public void favourRules() throws Exception {
		// Logged out: the favour icon asks to log in and sends nothing.
		MainActivity main = launch();
		PullToRefreshHeaderAndFooterGridView grid = main.findViewById(R.id.home_listview);
		assertTrue(waitFor(() -> count(grid) == 4));
		// A logged-out favour tap opens a MiddleConfirmDialog asking to log in, and the count
		// stays as it was.
		click(row(grid, R.id.homeitem_favor, 0).findViewById(R.id.homeitem_favor));
		assertTrue(ShadowDialog.getLatestDialog() instanceof com.milelin.base.dialog.MiddleConfirmDialog);
		ShadowDialog.getLatestDialog().dismiss();
		assertEquals("1  赞过", text(row(grid, R.id.homeitem_favor, 0), R.id.homeitem_favortext));

		// Logged in: a favour toggles on, survives a reload, and toggles off.
		AgaoConfig.getAppdata(main).user = new WsUser(login("demo"));
		ImageView icon = row(grid, R.id.homeitem_favor, 0).findViewById(R.id.homeitem_favor);
		click(icon);
		assertTrue(waitFor(() -> text(row(grid, R.id.homeitem_favor, 0), R.id.homeitem_favortext).equals("2  赞过")));
		assertEquals(R.drawable.favored, resId(icon.getDrawable()));
		// A pull-down reloads from the server, showing the favour was stored there and not only
		// drawn locally.
		pull(grid, false);
		idle(500);
		assertTrue(waitFor(() -> !grid.isRefreshing()));
		View cell = row(grid, R.id.homeitem_favor, 0);
		assertEquals("2  赞过", text(cell, R.id.homeitem_favortext));
		assertEquals(R.drawable.favored, resId(((ImageView) cell.findViewById(R.id.homeitem_favor)).getDrawable()));
		click(cell.findViewById(R.id.homeitem_favor));
		assertTrue(waitFor(() -> text(row(grid, R.id.homeitem_favor, 0), R.id.homeitem_favortext).equals("1  赞过")));

		// A refused toggle (the server forgot the session) changes nothing and shows the server's tip.
		StubApi.reset();
		ImageView again = row(grid, R.id.homeitem_favor, 0).findViewById(R.id.homeitem_favor);
		click(again);
		assertTrue(waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("1  赞过", text(row(grid, R.id.homeitem_favor, 0), R.id.homeitem_favortext));
		assertEquals(R.drawable.favor, resId(again.getDrawable()));
	}

	/** An answer bean with the field kinds the app's beans do not use yet. */
	public static class Kinds extends com.milelin.base.bean.BaseBean {
		@com.milelin.base.bean.JsonColumn
		public int[] sizes;
		@com.milelin.base.bean.JsonColumn
		public long[] ids;
		@com.milelin.base.bean.JsonColumn
		public char mark;

		public Kinds(String json) {
			super(json);
		}
	}

	@Test
	public void answerBeansTakeNullsNumberArraysAndEmptyChars() {
		// A JSON null for desc maps to a Java null, not to the text "null".
		WsUser u = new WsUser("{\"uuid\":\"u9\",\"desc\":null}");
		assertEquals("u9", u.uuid);
		assertNull(u.desc);
		// A plain 7 for a long[] field becomes a one-element array, an empty string for a char
		// gives 0, and success 1 makes isResultSuccess true.
		Kinds k = new Kinds("{\"sizes\":[3,4],\"ids\":7,\"mark\":\"\",\"success\":1}");
		assertArrayEquals(new int[] { 3, 4 }, k.sizes);
		assertArrayEquals(new long[] { 7 }, k.ids);
		assertEquals(0, k.mark);
		assertTrue(k.isResultSuccess());
	}
}
