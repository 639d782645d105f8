/*
 * Runs the share screen, the link share sheet and the WeChat entry points under Robolectric
 * against the stub server. Before each test, phone marks external storage mounted, launches
 * MainActivity and saves a 60×80 green PNG into AgaoConfig.outFileDir as picture, which every test
 * shares. login fetches a real user from the stub's /api/login and saves it in AppData, and
 * bringBack replays the pause, new-intent and resume calls a reused singleTask activity gets. The
 * tests then check toasts, dialogs, started intents and what the stub API recorded.
 */
package com.milelin.agao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.milelin.agao.beans.AppData;
import com.milelin.agao.beans.WsUser;
import com.milelin.agao.fragments.TabbarFrag;
import com.milelin.agao.views.PullToRefreshHeaderAndFooterGridView;
import com.milelin.agao.wxapi.WXEntryActivity;
import com.milelin.base.BitmapUtil;
import com.milelin.base.dialog.MiddleConfirmDialog;
import com.tencent.mm.sdk.openapi.SendAuth;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubApi;
import stubserver.StubServer;

/**
 * Share screen (NewShareActivity, opened by AgaoHelper.opensharePage as the editing flows open it),
 * the link share sheet (ShareDialog) and the WeChat entry points. The social SDK stand-ins answer as a
 * phone without QQ, WeChat or Weibo.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends AppTest {

	MainActivity main;
	/**
	 * The picture every test shares or publishes; set anew before each test.
	 */
	File picture;

	@Before
	public void phone() throws Exception {
		// Set before launch, so the app sees mounted external storage from the start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		main = launch();
		Bitmap pic = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
		pic.eraseColor(Color.rgb(30, 160, 60));
		picture = new File(AgaoConfig.outFileDir(main), "20250101.120000.png");
		// The save must succeed, or the share screen would have no picture to show or upload.
		assertTrue(BitmapUtil.saveBitmap(pic, picture.getPath()));
	}

	NewShareActivity openShare() throws Exception {
		// Opens the share screen for picture from main; startNext then builds the activity main
		// asked for.
		AgaoHelper.opensharePage(main, picture.getPath(), "newevent_filtershare");
		return startNext(main);
	}

	/** Logs demo in as the login page leaves it (the user the server answers, saved in AppData); a given session stands for one the server has dropped. */
	static void login(String session) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(StubServer.start() + "/api/login").openConnection();
		// setDoOutput makes the connection send the form body as a POST.
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			o.write("user=demo&password=demo".getBytes(StandardCharsets.UTF_8));
		}
		AppData data = AgaoConfig.getAppdata(RuntimeEnvironment.getApplication());
		try (InputStream in = c.getInputStream()) {
			data.user = new WsUser(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		// Replaces the session the server handed out, so the app sends one the server does not
		// know.
		if (session != null)
			data.user.session = session;
		// Saved to prefs so the app reads the user from AppData as it would after a real login.
		data.savePrefs(RuntimeEnvironment.getApplication());
	}

	/** MainActivity (singleTask) brought to the front again with intent. */
	static void bringBack(MainActivity main, Intent intent) {
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		Instrumentation in = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
		// Pause, new intent, resume is the order a running singleTask activity goes through when
		// an intent brings it back; idle(200) lets the work it posts run.
		in.callActivityOnPause(main);
		in.callActivityOnNewIntent(main, intent);
		in.callActivityOnResume(main);
		idle(200);
	}

	@Test
	public void shareButtonsUploadOnceAndTellThereIsNoApp() throws Exception {
		NewShareActivity share = openShare();
		ImageView shown = share.findViewById(R.id.newshare_imgview);
		assertTrue(waitFor(() -> shown.getDrawable() != null));

		click(share.wxFriendShareView);
		assertTrue(ShadowToast.showedToast("您尚未安装微信"));
		// Two toasts show for the friend button; showedToast checks the first and
		// getTextOfLatestToast the last, and reset keeps the next check to the next button's
		// toasts.
		assertEquals("状态错误，请稍后重试", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		click(share.wxPublicShareView);
		assertTrue(ShadowToast.showedToast("您尚未安装微信"));
		click(share.qqShareView);
		assertEquals("分享暂不支持 -6", ShadowToast.getTextOfLatestToast());
		click(share.qzoneShareView);
		assertEquals("分享暂不支持 -6", ShadowToast.getTextOfLatestToast());
		click(share.weiboShareView);
		assertEquals("请安装微博客户端", ShadowToast.getTextOfLatestToast());
		assertTrue(waitFor(() -> !StubApi.uppicTargets().isEmpty()));
		// After the first upload is seen, the extra idle gives any later upload time to arrive, so
		// the exact list proves that only wxFriend uploaded.
		idle(500);
		assertEquals(List.of("wxFriend"), StubApi.uppicTargets());
	}

	@Test
	public void publishAsksForLoginThenStoresThePictureAndOpensMemberCentre() throws Exception {
		NewShareActivity share = openShare();
		click(share.publishView);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask instanceof MiddleConfirmDialog);
		assertEquals("尚未登录，立即登录参与互动分享？", ((TextView) ask.findViewById(R.id.mconfirm_dlg_title_tv)).getText().toString());
		// Confirming opens the web login page; the test then logs in directly rather than through
		// that page.
		click(ask.findViewById(R.id.mconfirm_dlg_confirm_bt));
		Intent loginPage = nextStarted(share);
		assertEquals(WebActivity.class.getName(), loginPage.getComponent().getClassName());

		login(null);
		click(share.publishView);
		// Once logged in, publishing asks for MainActivity, which bringBack delivers; main then
		// reports success and opens the member centre.
		bringBack(main, nextStarted(share));
		assertEquals("成功发布到美梦相机", ShadowToast.getTextOfLatestToast());
		MemCenterActivity mem = startNext(main);
		TextView works = mem.findViewById(R.id.mem_top_zp_tv);
		// contentEquals compares the CharSequence the TextView holds, whatever its type.
		assertTrue(waitFor(() -> "6\n作品".contentEquals(works.getText())));
	}

	@Test
	public void homeButtonReturnsToTheHomeTab() throws Exception {
		click(main.findViewById(R.id.tabbar_cell2));
		TabbarFrag tabbar = (TabbarFrag) main.getFragmentManager().findFragmentById(R.id.tabbar_frag);
		// Tab index 1 is selected first, so going back to 0 shows the home button's effect.
		assertEquals(1, tabbar.getCurrentSelectIdx());
		NewShareActivity share = openShare();
		click(share.titleFrag.titleRightImageView);
		Intent back = nextStarted(share);
		// The home intent carries FLAG_ACTIVITY_CLEAR_TOP and brings MainActivity back instead of
		// stacking a new one.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		bringBack(main, back);
		assertEquals(0, tabbar.getCurrentSelectIdx());
		assertFalse(main.getFragmentManager().findFragmentByTag("homeFrag").isHidden());
		assertTrue(main.getFragmentManager().findFragmentByTag("recommFrag").isHidden());
	}

	@Test
	public void linkShareSheetRunsThroughTheShareManagers() throws Exception {
		PullToRefreshHeaderAndFooterGridView grid = main.findViewById(R.id.home_listview);
		ListAdapter home = innerAdapter(grid.getRefreshableView().getAdapter());
		assertTrue(waitFor(() -> home.getCount() == 4));
		// The extra idle lets the first home item be laid out before its image view is looked up.
		idle(200);
		click(grid.getRefreshableView().findViewById(R.id.homeitem_main_drawee));
		UserpicActivity detail = startNext(main);
		int[] targets = { R.id.sharedlg_wxfriend, R.id.sharedlg_wxpublic, R.id.sharedlg_qq, R.id.sharedlg_qzone, R.id.sharedlg_weibo };
		String[] said = { "您尚未安装微信", "您尚未安装微信", "分享暂不支持 -6", "分享暂不支持 -6", "请安装微博客户端" };
		for (int i = 0; i < targets.length; i++) {
			// Reset on each pass so showedToast only sees what this target said; the sheet is
			// opened again each time because a tap closes it.
			ShadowToast.reset();
			click(detail.shareTextView);
			Dialog sheet = ShadowDialog.getLatestDialog();
			assertTrue(sheet instanceof ShareDialog);
			click(sheet.findViewById(targets[i]));
			assertFalse(sheet.isShowing());
			String expected = said[i];
			assertTrue(expected, waitFor(() -> ShadowToast.showedToast(expected)));
		}
	}

	@Test
	public void wxEntryAndAppRegisterRunOnTheirIntents() {
		Intent fromWx = new Intent().setClassName(main, WXEntryActivity.class.getName());
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, fromWx).setup().get();
		assertFalse(entry.isFinishing());
		// An empty auth response is enough to make the entry screen finish.
		entry.onResp(new SendAuth.Resp());
		assertTrue(entry.isFinishing());

		Intent refresh = new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
		// AppRegister must be among the receivers declared for WeChat's refresh action; the
		// broadcast is then sent and run, and is only required not to throw.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(refresh).stream()
				.anyMatch(r -> r instanceof AppRegister));
		main.sendBroadcast(refresh);
		idle(100);
	}

	static byte[] get(String url) throws Exception {
		// Reads the whole body; used for both the homepage JSON and the published picture.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void publishSendsTheFileWithTheSessionAndShowsARefusal() throws Exception {
		login("expired");
		NewShareActivity share = openShare();
		click(share.publishView);
		// With a session the server refuses, publishing ends in the "请先登录" toast, with no login
		// dialog and no screen started.
		assertTrue(waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(share).getNextStartedActivity());

		login(null);
		click(share.publishView);
		// Consumes the MainActivity intent the successful publish started, so it is not left for a
		// later nextStarted.
		nextStarted(share);
		String session = AgaoConfig.getAppdata(main).user.session;
		JSONObject mine = new JSONObject(new String(get(StubServer.start() + "/api/homepage/" + session), StandardCharsets.UTF_8));
		String url = mine.getJSONArray("pics").getJSONObject(0).getString("picurl");
		// The first picture on this user's homepage must be byte for byte the file that was
		// published.
		assertArrayEquals(Files.readAllBytes(picture.toPath()), get(url));
	}
}
