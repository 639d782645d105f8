package com.milelin.agao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.milelin.agao.views.PullToRefreshHeaderAndFooterGridView;
import com.milelin.base.BaseActivity;
import com.milelin.base.net.WsNetInterface;
import com.milelin.base.webview.WsWebViewClient;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** The web pages and their WsJs bridge, each page call made as the page makes it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebTest.PageWebView.class)
public class WebTest extends AppTest {

	/** Robolectric's web view, whose pages finish loading, keeping every page and script the app gives it. */
	@Implements(WebView.class)
	public static class PageWebView extends ShadowWebView {
		static final List<String> log = new ArrayList<>();

		@Implementation
		protected void loadUrl(String url, Map<String, String> headers) {
			log.add(url);
			performSuccessfulPageLoadClientCallbacks();
			super.loadUrl(url, headers);
		}

		@Implementation
		protected void evaluateJavascript(String js, ValueCallback<String> callback) {
			log.add(js);
			super.evaluateJavascript(js, callback);
		}
	}

	static final List<String> log = PageWebView.log;

	/** A new install against fresh server data; restart() is the app's process ending. */
	@Before
	public void freshLog() {
		log.clear();
	}

	static void restart() throws Exception {
		newProcess();
		log.clear();
	}

	/** Opens the activity from asked for and lets its page load. */
	static <T extends WebActivity> T open(Activity from) throws Exception {
		T a = startNext(from);
		assertTrue(waitFor(() -> lastUrl(a) != null));
		idle(100);
		return a;
	}

	/** Leaves child (by the back key unless it closed itself) and returns to parent, with child's result if parent asked for one. */
	static void back(Activity child, Activity parent, boolean forResult) {
		if (!child.isFinishing())
			child.finish();
		if (forResult)
			shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		resume(parent, null);
	}

	/** parent back in front, given intent if it is started again (singleTask). */
	static void resume(Activity parent, Intent intent) {
		Instrumentation in = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
		in.callActivityOnPause(parent);
		if (intent != null)
			in.callActivityOnNewIntent(parent, intent);
		in.callActivityOnResume(parent);
		idle(300);
	}

	/** The page navigating to WsJs://action?param=... */
	static void bridge(WebActivity page, String action, String param) {
		WebView wv = page.weblayout.webview.getRefreshableView();
		assertTrue(page.weblayout.webview.wsWebViewClient.shouldOverrideUrlLoading(wv,
				"WsJs://" + action + (param == null ? "" : "?param=" + Uri.encode(param))));
		idle(300);
	}

	static String lastUrl(WebActivity page) {
		return shadowOf(page.weblayout.webview.getRefreshableView()).getLastLoadedUrl();
	}

	/** What the login page's form gets from the server. */
	static String signIn(String user) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(StubServer.start() + "/api/login").openConnection();
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			o.write(("from=web&user=" + user + "&password=" + user).getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static void login(MainActivity main) throws Exception {
		click(main.titleFrag.titleLeftImageView);
		WebActivity page = open(main);
		bridge(page, WsWebViewClient.Action_Login, signIn("demo"));
		back(page, main, false);
	}

	static MemCenterActivity memCenter(MainActivity main) throws Exception {
		click(main.titleFrag.titleLeftImageView);
		MemCenterActivity m = startNext(main);
		TextView name = m.findViewById(R.id.mem_head_info);
		assertTrue(waitFor(() -> "演示用户".contentEquals(name.getText())));
		return m;
	}

	static WebActivity settings(MemCenterActivity m) throws Exception {
		click(m.findViewById(R.id.mem_setting_tv));
		return open(m);
	}

	/** A picture of known pixels saved for the run. */
	static File picture() throws Exception {
		Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.rgb(200, 40, 90));
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "share.png");
		try (FileOutputStream o = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		return f;
	}

	/** The share page with a picture; nothing in the app starts it, so it is started as a caller would. */
	static ShareWebActivity sharePage(File pic) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareWebActivity.class)
				.putExtra(WebActivity.IntentParam_URL, WsNetInterface.mobileSharePageUrl(RuntimeEnvironment.getApplication()))
				.putExtra(ShareWebActivity.IntentParam_ShareFiles, new String[] { pic.getAbsolutePath() });
		ShareWebActivity a = Robolectric.buildActivity(ShareWebActivity.class, intent).setup().get();
		assertTrue(waitFor(() -> lastUrl(a) != null));
		idle(100);
		return a;
	}

	/** The favour icon of the home grid's cell at pos. */
	static int favorIcon(GridView grid, int pos) {
		ImageView v = innerAdapter(grid.getAdapter()).getView(pos, null, grid).findViewById(R.id.homeitem_favor);
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void loginFromTitleButton() throws Exception {
		MainActivity main = launch();
		GridView grid = ((PullToRefreshHeaderAndFooterGridView) main.findViewById(R.id.home_listview)).getRefreshableView();
		assertTrue(waitFor(() -> innerAdapter(grid.getAdapter()).getCount() == 4 && favorIcon(grid, 1) == R.drawable.favor));
		click(main.titleFrag.titleLeftImageView);
		WebActivity page = open(main);
		assertTrue(page.titleFrag.isHidden());
		assertTrue(lastUrl(page).contains("/mobile/login"));
		WebView wv = page.weblayout.webview.getRefreshableView();
		assertFalse(page.weblayout.webview.wsWebViewClient.shouldOverrideUrlLoading(wv, lastUrl(page)));

		String user = signIn("demo");
		bridge(page, WsWebViewClient.Action_Login, user);
		String session = new JSONObject(user).getString("session");
		assertEquals(session, AgaoConfig.getAppdata(main).user.session);
		assertTrue(page.isFinishing());
		assertEquals(BaseActivity.IntentResult_RefreshWebPage, shadowOf(page).getResultCode());
		back(page, main, false);
		// p07, which demo favours, now shows as favoured: the home tab asked again with the session
		assertTrue(waitFor(() -> favorIcon(grid, 1) == R.drawable.favored));
		restart();
		assertEquals(session, AgaoConfig.getAppdata(main).user.session);
		memCenter(main);
	}

	@Test
	public void logoutFromSettings() throws Exception {
		MainActivity main = launch();
		login(main);
		MemCenterActivity m = memCenter(main);
		WebActivity page = settings(m);
		bridge(page, WsWebViewClient.Action_Logout, null);
		assertFalse(AgaoConfig.getAppdata(main).isUserLogin());
		assertTrue(page.isFinishing());
		back(page, m, true);
		assertTrue(waitFor(m::isFinishing));
		back(m, main, false);
		restart();
		assertFalse(AgaoConfig.getAppdata(main).isUserLogin());
		click(main.titleFrag.titleLeftImageView);
		assertEquals(WebActivity.class.getName(), nextStarted(main).getComponent().getClassName());
	}

	@Test
	public void userInfoChangeReloadsSettings() throws Exception {
		MainActivity main = launch();
		login(main);
		WebActivity set = settings(memCenter(main));
		bridge(set, WsWebViewClient.Action_OpenSetDetail, null);
		WebActivity detail = open(set);
		assertTrue(lastUrl(detail).contains("/mobile/setdetail"));
		bridge(detail, WsWebViewClient.Action_UserInfoChange, null);
		assertEquals(BaseActivity.IntentResult_RefreshWebPage, shadowOf(detail).getResultCode());
		log.clear();
		back(detail, set, true);
		String session = AgaoConfig.getAppdata(main).user.session;
		assertTrue(lastUrl(set).contains("/mobile/setting?") && lastUrl(set).contains("session=" + session));
		assertTrue(log.contains("setPushSetting(false);"));
	}

	@Test
	public void pushSettingSurvivesRestart() throws Exception {
		MainActivity main = launch();
		login(main);
		WebActivity page = settings(memCenter(main));
		assertEquals("设置", page.titleFrag.titleTextView.getText().toString());
		assertTrue(log.contains("setPushSetting(false);"));
		assertTrue(log.contains("setCacheSize('正在计算');"));
		assertTrue(waitFor(() -> log.contains("setCacheSize('小于1MB');")));
		bridge(page, WsWebViewClient.Action_PushSetting, "true");
		assertTrue(AgaoConfig.getAppdata(main).disablePush);
		restart();
		settings(memCenter(launch()));
		assertTrue(log.contains("setPushSetting(true);"));
	}

	@Test
	public void clearCacheEmptiesImageCache() throws Exception {
		MainActivity main = launch();
		login(main);
		WebActivity page = settings(memCenter(main));
		File dir = ImageLoader.getInstance().getDiskCache().getDirectory();
		assertTrue(waitFor(() -> cached(dir) > 0));
		bridge(page, WsWebViewClient.Action_ClearCache, null);
		assertEquals(0, cached(dir));
	}

	static int cached(File dir) {
		int n = 0;
		for (File f : dir.listFiles())
			n += f.getName().startsWith("journal") ? 0 : 1;
		return n;
	}

	@Test
	public void openPagesFromSettings() throws Exception {
		MainActivity main = launch();
		login(main);
		WebActivity set = settings(memCenter(main));
		bridge(set, WsWebViewClient.Action_OpenFavored, null);
		assertEquals(BaseActivity.IntentRequest_OpenWeb, shadowOf(set).peekNextStartedActivityForResult().requestCode);
		FavoredWebActivity fav = open(set);
		assertTrue(lastUrl(fav).contains("/mobile/favored"));
		click(fav.titleFrag.titleRightTextView);
		assertEquals("setEditState(1);", log.get(log.size() - 1));
		assertEquals("取消", fav.titleFrag.titleRightTextView.getText().toString());
		click(fav.titleFrag.titleRightTextView);
		assertEquals("setEditState(0);", log.get(log.size() - 1));
		back(fav, set, true);
		bridge(set, WsWebViewClient.Action_OpenFeedback, null);
		assertNull(shadowOf(set).getNextStartedActivity()); // the feedback stand-in opens no screen
	}

	@Test
	public void headSelectReachesPage() throws Exception {
		MainActivity main = launch();
		login(main);
		WebActivity set = settings(memCenter(main));
		bridge(set, WsWebViewClient.Action_OpenSetDetail, null);
		WebActivity detail = open(set);
		bridge(detail, WsWebViewClient.Action_OpenHeadSelect, null);
		assertEquals(WebActivity.IntentRequest_SelectHead, shadowOf(detail).peekNextStartedActivityForResult().requestCode);
		WebActivity heads = open(detail);
		assertTrue(lastUrl(heads).contains("/mobile/selecthead"));
		String url = StubServer.start() + "/img/u2.png";
		bridge(heads, WsWebViewClient.Action_SelectHead, JSONObject.quote(url));
		assertTrue(heads.isFinishing());
		back(heads, detail, true);
		assertEquals("setheadurl('" + url + "');", log.get(log.size() - 1));
	}

	@Test
	public void shareSheetFromPage() throws Exception {
		MainActivity main = launch();
		login(main);
		WebActivity set = settings(memCenter(main));
		bridge(set, WsWebViewClient.Action_OpenFavored, null);
		FavoredWebActivity fav = open(set);
		String url = StubServer.start() + "/mobile/picdetail/p07";
		bridge(fav, WsWebViewClient.Action_Share, new JSONArray(List.of("p07", "夜景", "看看", url, "", "")).toString());
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg instanceof ShareDialog && dlg.isShowing());
		assertEquals(url, ((ShareDialog) dlg).url);
	}

	@Test
	public void publishFromSharePage() throws Exception {
		MainActivity main = launch();
		login(main);
		File pic = picture();
		ShareWebActivity page = sharePage(pic);
		assertTrue(log.contains("addSharePic(" + JSONObject.quote("WsLocalIMG" + pic.getAbsolutePath()) + ");"));
		bridge(page, WsWebViewClient.Action_PublishShare, new JSONArray(List.of("meimeng", "我的作品")).toString());
		assertTrue(waitFor(() -> log.contains("mmpublishsuccess();")));
		assertEquals("成功发布到美梦相机", ShadowToast.getTextOfLatestToast());
		resume(main, nextStarted(page)); // MainActivity is singleTask
		MemCenterActivity m = startNext(main);
		TextView count = m.findViewById(R.id.mem_top_zp_tv);
		assertTrue(waitFor(() -> count.getText().toString().equals("6\n作品")));
		ListView list = ((PullToRefreshListView) m.findViewById(R.id.mem_listview)).getRefreshableView();
		TextView time = innerAdapter(list.getAdapter()).getView(0, null, list).findViewById(R.id.homepage_item_time);
		assertFalse(time.getText().toString().startsWith("2015"));
	}

	@Test
	public void loginSwapsSessionOfOpenPage() throws Exception {
		MainActivity main = launch();
		ShareWebActivity page = sharePage(picture());
		assertFalse(lastUrl(page).contains("session="));
		bridge(page, WsWebViewClient.Action_PublishShare, new JSONArray(List.of("meimeng", "")).toString());
		click(ShadowDialog.getLatestDialog().findViewById(R.id.mconfirm_dlg_confirm_bt));
		WebActivity login = open(page);
		bridge(login, WsWebViewClient.Action_Login, signIn("demo"));
		log.clear();
		back(login, page, false);
		String session = AgaoConfig.getAppdata(main).user.session;
		assertTrue(log.get(0).contains("/mobile/sharepage?") && log.get(0).contains("session=" + session));
	}

	@Test
	public void localImageServedFromFile() throws Exception {
		File pic = picture();
		ShareWebActivity page = sharePage(pic);
		// the page's <img src="WsLocalIMG/..."> resolves against the page's address
		String src = new JSONArray("[" + log.get(log.size() - 1).replaceAll("^addSharePic\\((.*)\\);$", "$1") + "]").getString(0);
		String url = URI.create(lastUrl(page)).resolve(src).toString();
		WebView wv = page.weblayout.webview.getRefreshableView();
		WsWebViewClient client = page.weblayout.webview.wsWebViewClient;
		WebResourceResponse res = client.shouldInterceptRequest(wv, url);
		assertEquals("image/png", res.getMimeType());
		assertArrayEquals(Files.readAllBytes(pic.toPath()), res.getData().readAllBytes());
		assertNull(client.shouldInterceptRequest(wv, url.replace("share.png", "gone.png")));
		assertNull(client.shouldInterceptRequest(wv, lastUrl(page)));
	}

	@Test
	public void thirdPartySignInWithoutTheApps() throws Exception {
		MainActivity main = launch();
		click(main.titleFrag.titleLeftImageView);
		WebActivity page = open(main);
		bridge(page, WsWebViewClient.Action_QQLogin, null);
		assertEquals("QQ登录失败 -6", ShadowToast.getTextOfLatestToast());
		bridge(page, WsWebViewClient.Action_WxLogin, null);
		assertEquals("请安装微信客户端", ShadowToast.getTextOfLatestToast());
		bridge(page, WsWebViewClient.Action_WeiboLogin, null);
		assertEquals("微博登录失败 未安装微博客户端", ShadowToast.getTextOfLatestToast());
		assertFalse(page.isFinishing());
		assertFalse(AgaoConfig.getAppdata(main).isUserLogin());
	}
}
