/*
 * Runs the app's web screens under Robolectric with WebView shadowed by PageWebView, which loads
 * every URL into an HtmlUnit browser so that the page scripts really run. A click on a page
 * element that navigates to a wsjs: address is handed to the app's WebViewClient on the main
 * looper, and the page stays as it was. The static helpers fill in and tap page elements and open
 * the activity that the current one started. They can also return to a parent, with or without the
 * child's result, and restart the app's process through newProcess. The browsers are shared in
 * Browser.open until closeBrowsers closes them after each test. The tests cover login, settings,
 * the profile head, the favoured list, the share page and local image requests against the stub
 * server.
 */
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
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.milelin.agao.views.PullToRefreshHeaderAndFooterGridView;
import com.milelin.base.BaseActivity;
import com.milelin.base.net.WsNetInterface;
import com.milelin.base.webview.WsWebViewClient;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.htmlunit.WebClient;
import org.htmlunit.WebConnection;
import org.htmlunit.WebRequest;
import org.htmlunit.WebResponse;
import org.htmlunit.WebResponseData;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.util.NameValuePair;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** The web pages and their WsJs bridge: each action is started from what the page holds, as a user taps it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebTest.PageWebView.class)
public class WebTest extends AppTest {

	/**
	 * Robolectric's web view, whose pages finish loading, with each page shown in a headless browser
	 * (HtmlUnit) that runs its scripts and the scripts the app gives it.
	 */
	@Implements(WebView.class)
	public static class PageWebView extends ShadowWebView {
		/**
		 * This is the WebView that the shadow stands behind; Browser hands it to the app's
		 * shouldOverrideUrlLoading.
		 */
		@RealObject
		WebView view;
		/**
		 * The browser stays null until the first loadUrl, so page(), text() and evaluateJavascript
		 * need a page to have been loaded first.
		 */
		Browser browser;

		@Implementation
		protected void loadUrl(String url, Map<String, String> headers) {
			// Each web view gets one browser, reused for later loads, so its current window always
			// holds the last page.
			if (browser == null)
				browser = new Browser(this);
			try {
				// The page is fetched and its scripts run before the client callbacks below, so
				// the app's client only hears of a load whose page already exists. The IOException
				// is wrapped because the shadowed method declares no checked exceptions.
				browser.getPage(url);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			performSuccessfulPageLoadClientCallbacks();
			// super records the URL; lastUrl reads it back, and open() waits for it to be set.
			super.loadUrl(url, headers);
		}

		@Implementation
		protected void evaluateJavascript(String js, ValueCallback<String> callback) {
			// The script runs in the HtmlUnit page, so whatever it changes can be read through
			// page(); super then does Robolectric's own handling.
			browser.page().executeJavaScript(js);
			super.evaluateJavascript(js, callback);
		}
	}

	/**
	 * The browser behind a web view. A page going to WsJs://... goes, as a phone's web view sends it,
	 * to the app's WebViewClient on the main thread, and the page stays.
	 */
	static class Browser extends WebClient {
		/**
		 * The list is static, so it gathers the browsers of every web view made during a test; it
		 * is emptied in closeBrowsers.
		 */
		static final List<Browser> open = new ArrayList<>();
		final PageWebView web;

		Browser(PageWebView web) {
			this.web = web;
			// The JDK-backed Http connection replaces HtmlUnit's default one for every request
			// this browser makes.
			setWebConnection(new Http());
			open.add(this);
		}

		HtmlPage page() {
			return (HtmlPage) getCurrentWindow().getEnclosedPage();
		}

		@Override
		public WebResponse loadWebResponse(WebRequest req) throws IOException {
			String url = req.getUrl().toString();
			if (!url.startsWith("wsjs:"))
				return super.loadWebResponse(req);
			// The call is posted instead of made here, so it runs on the main thread once the
			// looper is idled (tap does that) and not inside HtmlUnit's click. The full URL string
			// is passed unchanged.
			new Handler(Looper.getMainLooper()).post(() -> web.getWebViewClient().shouldOverrideUrlLoading(web.view, url));
			// The answer is an empty 204 "No Content" response, so the browser keeps the current
			// page.
			return new WebResponse(new WebResponseData(new byte[0], 204, "No Content", List.of()), req, 0);
		}
	}

	/** HTTP through the JDK: HtmlUnit's own connection needs Apache HttpClient classes that android-all holds in older forms. */
	static class Http implements WebConnection {
		/**
		 * The start time is taken first so the response can report how long the whole exchange
		 * took.
		 */
		public WebResponse getResponse(WebRequest req) throws IOException {
			long start = System.currentTimeMillis();
			HttpURLConnection c = (HttpURLConnection) req.getUrl().openConnection();
			c.setRequestMethod(req.getHttpMethod().name());
			// Each extra header of the request is copied onto the connection before anything is
			// sent.
			req.getAdditionalHeaders().forEach(c::setRequestProperty);
			// A body is only written when the request has one, encoded as UTF-8; setDoOutput must
			// come before getOutputStream.
			if (req.getRequestBody() != null) {
				c.setDoOutput(true);
				try (OutputStream o = c.getOutputStream()) {
					o.write(req.getRequestBody().getBytes(StandardCharsets.UTF_8));
				}
			}
			int code = c.getResponseCode();
			List<NameValuePair> headers = new ArrayList<>();
			c.getHeaderFields().forEach((k, vs) -> vs.forEach(v -> headers.add(new NameValuePair(k, v))));
			// HttpURLConnection reports the status line under a null key, and that entry is
			// dropped here because it is not a header.
			headers.removeIf(h -> h.getName() == null);
			// Codes of 400 and above are read from the error stream. Either stream may be null,
			// and then the body is empty.
			try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
				byte[] body = in == null ? new byte[0] : in.readAllBytes();
				return new WebResponse(new WebResponseData(body, code, c.getResponseMessage(), headers), req,
						System.currentTimeMillis() - start);
			}
		}

		/**
		 * There is nothing to release, because every request opens and finishes its own
		 * connection.
		 */
		public void close() {
		}
	}

	@After
	public void closeBrowsers() {
		// Each browser is closed and the list cleared, so the next test starts with no browsers
		// from this one.
		Browser.open.forEach(WebClient::close);
		Browser.open.clear();
	}

	static HtmlPage page(WebActivity a) {
		// Shadow.extract gets the PageWebView behind the pull-to-refresh layout's inner WebView;
		// its browser exists only after a URL was loaded.
		return ((PageWebView) Shadow.extract(a.weblayout.webview.getRefreshableView())).browser.page();
	}

	static String text(WebActivity a, String id) {
		return page(a).getElementById(id).getTextContent();
	}

	/** Taps what the page shows at xpath and lets the app answer. */
	static void tap(WebActivity a, String xpath) throws IOException {
		((HtmlElement) page(a).getFirstByXPath(xpath)).click();
		// The click runs the page's handler, and any wsjs: call it makes is only posted. idle(300)
		// lets that posted work and the app's answer run before the caller checks anything.
		idle(300);
	}

	/** Opens the activity from asked for and lets its page load. */
	static <T extends WebActivity> T open(Activity from) throws Exception {
		// startNext opens the activity that from asked for. The wait ends once its web view has
		// loaded a URL, and idle(100) lets the load callbacks settle.
		T a = startNext(from);
		assertTrue(waitFor(() -> lastUrl(a) != null));
		idle(100);
		return a;
	}

	/** Leaves child (by the back key unless it closed itself) and returns to parent, with child's result if parent asked for one. */
	static void back(Activity child, Activity parent, boolean forResult) {
		// A child that already finished itself, such as a login page after a successful sign-in,
		// is not finished a second time.
		if (!child.isFinishing())
			child.finish();
		if (forResult)
			shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		resume(parent, null);
	}

	/** parent back in front, given intent if it is started again (singleTask). */
	static void resume(Activity parent, Intent intent) {
		// The parent goes through onPause, then onNewIntent when an intent is given, then
		// onResume, in the order a singleTask activity sees when brought back.
		Instrumentation in = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
		in.callActivityOnPause(parent);
		if (intent != null)
			in.callActivityOnNewIntent(parent, intent);
		in.callActivityOnResume(parent);
		idle(300);
	}

	static String lastUrl(WebActivity page) {
		// The value is null until the page's web view has loaded its first URL; it is the URL that
		// PageWebView.loadUrl passed to super.
		return shadowOf(page.weblayout.webview.getRefreshableView()).getLastLoadedUrl();
	}

	/** Fills in the login page's form and sends it. */
	static void signIn(WebActivity login, String user, String password) throws IOException {
		((HtmlInput) page(login).getElementById("user")).setValue(user);
		((HtmlInput) page(login).getElementById("password")).setValue(password);
		// The button is found by its visible label, so the form is sent through the page's own
		// script.
		tap(login, "//button[.='登录']");
	}

	/**
	 * The title's left image opens the login page while no user is signed in. The login page
	 * finishes itself on success, so back is called without a result.
	 */
	static void login(MainActivity main) throws Exception {
		click(main.titleFrag.titleLeftImageView);
		WebActivity page = open(main);
		signIn(page, "demo", "demo");
		assertTrue(waitFor(page::isFinishing));
		back(page, main, false);
	}

	static MemCenterActivity memCenter(MainActivity main) throws Exception {
		// When a user is signed in, the same title image opens the member centre instead of the
		// login page.
		click(main.titleFrag.titleLeftImageView);
		MemCenterActivity m = startNext(main);
		TextView name = m.findViewById(R.id.mem_head_info);
		// The name only appears after the member centre's user request has answered, which is why
		// this waits instead of checking once.
		assertTrue(waitFor(() -> "演示用户".contentEquals(name.getText())));
		return m;
	}

	static WebActivity settings(MemCenterActivity m) throws Exception {
		click(m.findViewById(R.id.mem_setting_tv));
		return open(m);
	}

	/** A picture of known pixels saved for the run. */
	static File picture() throws Exception {
		// The picture is a 40 by 30 bitmap of one opaque colour, written as PNG at quality 100 to
		// share.png in the files directory; every call overwrites the same file.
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
		// The intent carries the share page URL and the picture's absolute path. setup() takes the
		// activity through create, start and resume, and the method then waits for the page to
		// load as open() does.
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
		// getView with a null convertView builds a fresh cell for pos. getCreatedFromResId tells
		// which drawable resource the favour icon was made from.
		ImageView v = innerAdapter(grid.getAdapter()).getView(pos, null, grid).findViewById(R.id.homeitem_favor);
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void loginPage() throws Exception {
		MainActivity main = launch();
		GridView grid = ((PullToRefreshHeaderAndFooterGridView) main.findViewById(R.id.home_listview)).getRefreshableView();
		// Before login the grid must hold the stub server's 4 pictures, with cell 1 showing the
		// plain favor icon.
		assertTrue(waitFor(() -> innerAdapter(grid.getAdapter()).getCount() == 4 && favorIcon(grid, 1) == R.drawable.favor));
		click(main.titleFrag.titleLeftImageView);
		WebActivity page = open(main);
		assertTrue(page.titleFrag.isHidden());
		assertTrue(lastUrl(page).contains("/mobile/login"));
		WebView wv = page.weblayout.webview.getRefreshableView();
		// The login page's own URL is not taken over by the client, so the web view loads it as
		// usual.
		assertFalse(page.weblayout.webview.wsWebViewClient.shouldOverrideUrlLoading(wv, lastUrl(page)));

		// The other apps' sign-ins: those apps are not on this phone.
		tap(page, "//a[.='QQ登录']");
		// Each of the three sign-ins fails with the toast its SDK gives when the other app is
		// missing.
		assertEquals("QQ登录失败 -6", ShadowToast.getTextOfLatestToast());
		tap(page, "//a[.='微信登录']");
		assertEquals("请安装微信客户端", ShadowToast.getTextOfLatestToast());
		tap(page, "//a[.='微博登录']");
		assertEquals("微博登录失败 未安装微博客户端", ShadowToast.getTextOfLatestToast());

		// A wrong password keeps the page open, shows the error in the page's tip element and
		// signs nobody in.
		signIn(page, "demo", "wrong");
		assertTrue(waitFor(() -> "用户名或密码错误".equals(text(page, "tip"))));
		assertFalse(page.isFinishing());
		assertFalse(AgaoConfig.getAppdata(main).isUserLogin());

		signIn(page, "demo", "demo");
		assertTrue(waitFor(page::isFinishing));
		// The result code tells the opener to reload its web page.
		assertEquals(BaseActivity.IntentResult_RefreshWebPage, shadowOf(page).getResultCode());
		String session = AgaoConfig.getAppdata(main).user.session;
		back(page, main, false);
		// p07, which demo favours, now shows as favoured: the home tab asked again with the session
		assertTrue(waitFor(() -> favorIcon(grid, 1) == R.drawable.favored));
		// newProcess restarts the app's process, and the same session is read back, so the sign-in
		// is stored, not only kept in memory.
		newProcess();
		assertEquals(session, AgaoConfig.getAppdata(main).user.session);
		memCenter(main);
	}

	@Test
	public void openPageLoadsAgainWithTheSessionAfterLogin() throws Exception {
		MainActivity main = launch();
		// The URL already has a query ("?full"), so the reload after login appends its parameters
		// with "&". An example is "/mobile/homepage?full&clientversion=0&session=" followed by the
		// session.
		AgaoHelper.openWebpage("我的主页", StubServer.start() + "/mobile/homepage?full", main);
		WebActivity page = open(main);
		assertTrue(page(page).getBody().getTextContent().contains("未登录"));
		// The page asks for login as the app's pages do; back on it after the login, it loads again.
		AgaoHelper.openLoginPage(page);
		WebActivity login = open(page);
		signIn(login, "demo", "demo");
		assertTrue(waitFor(login::isFinishing));
		back(login, page, false);
		String session = AgaoConfig.getAppdata(main).user.session;
		assertEquals(StubServer.start() + "/mobile/homepage?full&clientversion=0&session=" + session, lastUrl(page));
		assertTrue(page(page).getBody().getTextContent().contains("演示用户"));
	}

	@Test
	public void settingPage() throws Exception {
		MainActivity main = launch();
		login(main);
		MemCenterActivity m = memCenter(main);
		File dir = ImageLoader.getInstance().getDiskCache().getDirectory();
		// 3 << 20 is 3145728 bytes, so the page's cache size must read as 3.something MB.
		Files.write(new File(dir, "big").toPath(), new byte[3 << 20]);
		WebActivity page = settings(m);
		assertEquals("设置", page.titleFrag.titleTextView.getText().toString());
		assertEquals("已开启", text(page, "push"));
		assertTrue(waitFor(() -> text(page, "cache").matches("3\\.\\d+MB")));
		tap(page, "//a[.='清除缓存']");
		// After clearing, only the cache's journal files may remain in its directory.
		assertEquals(0, dir.list((d, name) -> !name.startsWith("journal")).length);
		assertEquals("小于1MB", text(page, "cache"));

		tap(page, "//button[.='切换']");
		assertTrue(AgaoConfig.getAppdata(main).disablePush);
		assertEquals("已关闭", text(page, "push"));
		tap(page, "//a[.='意见反馈']");
		// The feedback link starts no activity.
		assertNull(shadowOf(page).getNextStartedActivity()); // the feedback stand-in opens no screen

		// The app's process ends; the switch is kept, and the page shows it and turns it back on.
		newProcess();
		// The push switch is read back after the process restart, so the page shows it off.
		WebActivity again = settings(memCenter(launch()));
		assertEquals("已关闭", text(again, "push"));
		tap(again, "//button[.='切换']");
		assertFalse(AgaoConfig.getAppdata(main).disablePush);

		// Logging out signs the user out and finishes the settings page. Its result, passed back
		// to the member centre, makes that screen finish too, and the sign-out survives a further
		// process restart.
		tap(again, "//a[.='退出登录']");
		assertFalse(AgaoConfig.getAppdata(main).isUserLogin());
		assertTrue(again.isFinishing());
		back(again, m, true);
		assertTrue(waitFor(m::isFinishing));
		back(m, main, false);
		newProcess();
		assertFalse(AgaoConfig.getAppdata(main).isUserLogin());
		click(main.titleFrag.titleLeftImageView);
		assertTrue(lastUrl(open(main)).contains("/mobile/login"));
	}

	@Test
	public void profilePageChangesHead() throws Exception {
		MainActivity main = launch();
		login(main);
		WebActivity set = settings(memCenter(main));
		tap(set, "//a[.='个人资料']");
		WebActivity detail = open(set);
		assertTrue(lastUrl(detail).contains("/mobile/setdetail"));
		tap(detail, "//a[.='更换头像']");
		// Changing the head starts the head picker for a result, with request code
		// IntentRequest_SelectHead.
		assertEquals(WebActivity.IntentRequest_SelectHead, shadowOf(detail).peekNextStartedActivityForResult().requestCode);
		WebActivity heads = open(detail);
		assertTrue(lastUrl(heads).contains("/mobile/selecthead"));
		String url = StubServer.start() + "/img/u2.png";
		tap(heads, "//img[@src='" + url + "']");
		assertTrue(heads.isFinishing());
		// The picked URL reaches the profile page through the picker's result. The profile page
		// then sets the refresh result that makes the settings page reload with the new head.
		back(heads, detail, true);
		// The profile page shows it and saves it; back on the settings page, told of the change, it loads again with it.
		assertEquals(url, page(detail).getElementById("head").getAttribute("src"));
		assertTrue(waitFor(() -> shadowOf(detail).getResultCode() == BaseActivity.IntentResult_RefreshWebPage));
		back(detail, set, true);
		assertEquals(url, page(set).getElementById("head").getAttribute("src"));
	}

	@Test
	public void favoredPage() throws Exception {
		MainActivity main = launch();
		login(main);
		WebActivity set = settings(memCenter(main));
		tap(set, "//a[.='我赞过的']");
		// The favoured list is opened for a result with IntentRequest_OpenWeb.
		assertEquals(BaseActivity.IntentRequest_OpenWeb, shadowOf(set).peekNextStartedActivityForResult().requestCode);
		FavoredWebActivity fav = open(set);
		assertTrue(lastUrl(fav).contains("/mobile/favored"));
		assertEquals("夜景 2 赞\n变身古装 3 赞\n我的新发型 1 赞", page(fav).getElementById("list").getVisibleText());
		click(fav.titleFrag.titleRightTextView);
		// The title's right text switches the list's class between "edit" and empty, and its own
		// label switches with it.
		assertEquals("edit", page(fav).getElementById("list").getAttribute("class"));
		assertEquals("取消", fav.titleFrag.titleRightTextView.getText().toString());
		click(fav.titleFrag.titleRightTextView);
		assertEquals("", page(fav).getElementById("list").getAttribute("class"));
	}

	@Test
	public void sharePagePublishesOnceSignedIn() throws Exception {
		MainActivity main = launch();
		File pic = picture();
		ShareWebActivity page = sharePage(pic);
		// Before login the share page is loaded without a session.
		assertFalse(lastUrl(page).contains("session="));
		tap(page, "//button[.='发布']");
		// Publishing without a session shows a confirm dialog, and confirming it opens the login
		// page.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.mconfirm_dlg_confirm_bt));
		WebActivity login = open(page);
		signIn(login, "demo", "demo");
		assertTrue(waitFor(login::isFinishing));
		back(login, page, false);
		String session = AgaoConfig.getAppdata(main).user.session;
		assertTrue(lastUrl(page).contains("/mobile/sharepage?") && lastUrl(page).contains("session=" + session));
		// The picture is shown from a src of "WsLocalIMG" followed by the file's absolute path.
		assertEquals("WsLocalIMG" + pic.getAbsolutePath(), ((HtmlElement) page(page).getFirstByXPath("//div[@id='pics']/img")).getAttribute("src"));

		((HtmlInput) page(page).getElementById("msg")).setValue("我的作品");
		tap(page, "//input[@value='wxfriend']");
		tap(page, "//button[.='发布']");
		// With the WeChat friends option ticked and no WeChat installed, a toast says so, and the
		// post is still published to the app's own server.
		assertTrue(ShadowToast.showedToast("您尚未安装微信"));
		assertTrue(waitFor(() -> "发布成功".equals(text(page, "state"))));
		assertEquals("成功发布到美梦相机", ShadowToast.getTextOfLatestToast());
		// The share page asks for MainActivity. Because that activity is singleTask, the started
		// intent is delivered to the running one through resume.
		resume(main, nextStarted(page)); // MainActivity is singleTask
		MemCenterActivity m = startNext(main);
		TextView count = m.findViewById(R.id.mem_top_zp_tv);
		// The member centre then counts 6 works, one more than before the post.
		assertTrue(waitFor(() -> count.getText().toString().equals("6\n作品")));
		PullToRefreshListView list = m.findViewById(R.id.mem_listview);
		click(CommunityTest.row(list, R.id.homepage_item_delete, 0).findViewById(R.id.homepage_item_mainimg));
		UserpicActivity detail = startNext(m);
		assertEquals("我的作品", detail.contentTextView.getText().toString());
	}

	@Test
	public void localImageServedFromFile() throws Exception {
		File pic = picture();
		ShareWebActivity page = sharePage(pic);
		// the page's <img src="WsLocalIMG/..."> resolves against the page's address
		String src = ((HtmlElement) page(page).getFirstByXPath("//div[@id='pics']/img")).getAttribute("src");
		// The relative WsLocalIMG src is resolved against the page URL, the same address the web
		// view would request.
		String url = URI.create(lastUrl(page)).resolve(src).toString();
		WebView wv = page.weblayout.webview.getRefreshableView();
		WsWebViewClient client = page.weblayout.webview.wsWebViewClient;
		WebResourceResponse res = client.shouldInterceptRequest(wv, url);
		assertEquals("image/png", res.getMimeType());
		assertArrayEquals(Files.readAllBytes(pic.toPath()), res.getData().readAllBytes());
		// A missing file and an ordinary page URL are both left to the network, which shows as
		// null.
		assertNull(client.shouldInterceptRequest(wv, url.replace("share.png", "gone.png")));
		assertNull(client.shouldInterceptRequest(wv, lastUrl(page)));
	}
}
