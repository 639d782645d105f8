/*
 * Drives the material library, the editors' material loader and the three pickers under
 * Robolectric against the stub HTTP server, checking what each screen shows and hands back. The
 * helpers at the top open screens the way a user reaches them and read state back as short
 * strings. rows gives one letter per waterfall item, labels marks the highlighted label with a
 * star, and my lists the file names in the "my" section. openEditor and openLibraryFromEditor fill
 * the shared fields main, editor and libraryIntent, so they must run before toolbar, editorList or
 * anything else that reads those fields.
 */
package com.milelin.agao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.meetme.android.horizontallistview.HorizontalListView;
import com.milelin.agao.beans.Sucai;
import com.milelin.agao.crop.CropActivity;
import com.milelin.agao.filter.FilterActivity;
import com.milelin.agao.fragments.ImageEditToolFrag;
import com.milelin.agao.fragments.ImgEditFrag;
import com.milelin.agao.fragments.TabbarFrag;
import com.milelin.agao.views.PullToRefreshHeaderAndFooterGridView;
import com.milelin.base.BitmapUtil;
import com.milelin.base.dialog.ShapePreviewDlg;
import com.milelin.base.dialog.SucaiDownloadDlg;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubApi;
import stubserver.StubServer;

/**
 * Material library (SucaiActivity), the material loader used by the editors and the three material
 * pickers, opened as a user opens them. Rows of the library's waterfall are written one letter
 * each: H label header, S material, L load more, F footer.
 */
@RunWith(RobolectricTestRunner.class)
public class MaterialsTest extends AppTest {

	/**
	 * Home screen from launch; openEditor sets it, and so do tests that start from the home screen
	 * directly.
	 */
	MainActivity main;
	/**
	 * ImageEditActivity started from main's midactionview2; toolbar and editorList read fragments
	 * from it, so they fail while it is still null.
	 */
	ImageEditActivity editor;
	/**
	 * The request the editor sent to open the library; pickLocalItemReturnsIt passes it back to
	 * receiveResult so the editor takes the result as the answer to that request.
	 */
	Intent libraryIntent;

	/** Each test starts like a new process: the lists AgaoConfig keeps in memory are gone. */
	void openEditor() throws Exception {
		main = launch();
		// The editor button is clicked only once AgaoHelper reports the assets extracted; if
		// waitFor gives false the assertion stops the test here.
		assertTrue(waitFor(() -> AgaoHelper.isAssetsResourceExtracted(main)));
		click(main.findViewById(R.id.midactionview2));
		editor = startNext(main);
	}

	ImageEditToolFrag toolbar() {
		// Null when no editor is open or the fragment is not yet attached; every caller
		// dereferences it at once.
		return (ImageEditToolFrag) editor.getFragmentManager().findFragmentByTag("imgEditToolbar");
	}

	/** The DIY editor's background button. */
	SucaiActivity openLibraryFromEditor() throws Exception {
		openEditor();
		// Child 0 of linearContainer is the background button; nextStarted takes the intent it
		// produced, and buildActivity(...).setup() then runs the library through its start-up
		// before loaded waits for content.
		click(toolbar().linearContainer.getChildAt(0));
		libraryIntent = nextStarted(editor);
		return loaded(Robolectric.buildActivity(SucaiActivity.class, libraryIntent).setup().get());
	}

	/**
	 * Returns only when the waterfall holds at least one item and doingsetsucaiscount is back to
	 * 0, so rows and row see a finished list rather than one still being filled.
	 */
	static SucaiActivity loaded(SucaiActivity sa) {
		RecyclerView wf = sa.findViewById(R.id.waterflow);
		assertTrue(waitFor(() -> wf.getAdapter().getItemCount() > 0 && sa.doingsetsucaiscount == 0));
		return sa;
	}

	/** The editor's root category type, then its sub-category at pos. */
	ImageEditToolFrag editorList(String type, int pos) {
		ImageEditToolFrag tb = toolbar();
		tb.resAdapter.resList = null;
		Object before = tb.subAdapter.subCatlist;
		click(tb.linearContainer.getChildAt(Arrays.asList(ImageEditToolFrag.ShowRootCatNames).indexOf(type)));
		assertTrue(waitFor(() -> tb.subAdapter.subCatlist != before && tb.subAdapter.getCount() > 1));
		// A null view and id 0 are enough here; the list's item-click handling works from pos.
		tb.subcatListView.performItemClick(null, pos, 0);
		assertTrue(waitFor(() -> tb.resAdapter.resList != null));
		idle(200);
		return tb;
	}

	/** The row at pos, scrolled into view. */
	static View row(SucaiActivity sa, int pos) {
		// Scrolls first because findViewHolderForAdapterPosition returns null for items that are
		// not laid out; the one-element array carries the holder out of the lambda.
		RecyclerView wf = sa.findViewById(R.id.waterflow);
		wf.scrollToPosition(pos);
		RecyclerView.ViewHolder[] h = new RecyclerView.ViewHolder[1];
		assertTrue(waitFor(() -> (h[0] = wf.findViewHolderForAdapterPosition(pos)) != null));
		return h[0].itemView;
	}

	/** The dialog fragment a screen showed (the app shows them under the tag ""). */
	@SuppressWarnings("unchecked")
	static <T> T dialog(Activity a) {
		Object[] f = new Object[1];
		// The one-element array lets the lambda hand back the fragment it found; the unchecked
		// cast to T only fails at the caller's assignment, as a ClassCastException.
		assertTrue(waitFor(() -> (f[0] = a.getFragmentManager().findFragmentByTag("")) != null));
		return (T) f[0];
	}

	/**
	 * Maps view type 0 to H, 1 to S, 2 to L and 3 to F. For example, types 0,1,1,0,2,3 give
	 * "HSSHLF"; any other type makes charAt throw.
	 */
	static String rows(SucaiActivity sa) {
		RecyclerView.Adapter<?> a = ((RecyclerView) sa.findViewById(R.id.waterflow)).getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.getItemCount(); i++)
			sb.append("HSLF".charAt(a.getItemViewType(i)));
		return sb.toString();
	}

	/** File names in the "my" section, top first. */
	static List<String> my(SucaiActivity sa) {
		List<String> l = new ArrayList<>();
		// The "my" section is the sucaisMap entry under the key "", read in list order, so index 0
		// is the newest item.
		for (Sucai s : sa.sucaisMap.get("").sucais)
			l.add(new File(s.localpath).getName());
		return l;
	}

	/**
	 * Reads only the ListView's current child views, so labels scrolled out of view are left out.
	 * A label drawn in #2ab1d0 gets "* " and any other gets " "; trim drops the last space, giving
	 * e.g. "我的素材 天空* 海边".
	 */
	static String labels(SucaiActivity sa) {
		ListView lv = sa.findViewById(R.id.labels);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView tv = lv.getChildAt(i).findViewById(R.id.label);
			sb.append(tv.getText()).append(tv.getCurrentTextColor() == Color.parseColor("#2ab1d0") ? "* " : " ");
		}
		return sb.toString().trim();
	}

	static File sd(String path) {
		// Every path under sucaidownload/ and sucaipreview/ in these tests resolves against
		// AgaoConfig.sdMeimengDir for the running application.
		return new File(AgaoConfig.sdMeimengDir(org.robolectric.RuntimeEnvironment.getApplication()), path);
	}

	static void setOnline(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// true installs a connected Wi-Fi NetworkInfo as the active network; false sets none,
		// which the app sees as having no network.
		shadowOf(cm).setActiveNetworkInfo(on ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	static String photo(int w, int h) {
		// Solid red so the file has content; it is always written to cache/photo.png, so each call
		// replaces the last. At 400×300 it is the picture the crop test expects to come back with
		// ratio "4.3".
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.RED);
		File f = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		assertTrue(BitmapUtil.saveBitmap(bm, f.getPath()));
		return f.getPath();
	}

	// ---- the library ----

	@Test
	public void libraryBrowsesCategoriesLabelsAndItems() throws Exception {
		// The home slider's deep link into the library: type bg, category 31, label 311.
		main = launch();
		assertTrue(waitFor(() -> AgaoHelper.isAssetsResourceExtracted(main)));
		AgaoHelper.sliderJump(main, "Meimeng://Sucaiku/bg/31/311", "背景素材");
		// The editor is built by hand with window focus given, and startNext(editor) then opens
		// the library the link asked for.
		editor = Robolectric.buildActivity(ImageEditActivity.class, nextStarted(main)).setup().windowFocusChanged(true).get();
		SucaiActivity sa = loaded(startNext(editor));
		assertEquals("图片", sa.titleFrag.titleTextView.getText().toString());
		LinearLayout cats = sa.findViewById(R.id.sucai_category_layout);
		assertEquals("风景", ((TextView) cats.getChildAt(0)).getText().toString());
		assertTrue(cats.getChildAt(0).isSelected());
		assertEquals("纯色", ((TextView) cats.getChildAt(2)).getText().toString());
		assertEquals("我的素材 天空* 海边", labels(sa));
		// my: the two first-run files; 天空: a page of 9 of its 10 and "load more"; 海边: 1.
		assertEquals("HSSHSSSSSSSSSLHSF", rows(sa));
		View wide = row(sa, 4).findViewById(R.id.sucai); // 1201, ratio "4.3"
		// The wide item's cell keeps a 4:3 shape: for a width of 400, 400*3/4 gives 300; integer
		// division truncates any odd width the same way the assertion does.
		assertEquals(wide.getWidth() * 3 / 4, wide.getHeight());

		ListView lv = sa.findViewById(R.id.labels);
		// Taps the third label, 海边, at position 2; the star has to move to it and its header at
		// position 14 has to be laid out, which shows the list scrolled there.
		lv.performItemClick(lv.getChildAt(2), 2, 2);
		assertTrue(waitFor(() -> labels(sa).equals("我的素材 天空 海边*")));
		RecyclerView wf = sa.findViewById(R.id.waterflow);
		assertNotNull(wf.findViewHolderForAdapterPosition(14)); // 海边's header

		// Row 13 is the L in "HSSHSSSSSSSSSLHSF"; tapping it replaces L with 天空's tenth item,
		// giving 10 S rows in a row.
		click(row(sa, 13));
		assertTrue(waitFor(() -> rows(sa).equals("HSSHSSSSSSSSSSHSF")));

		// scrolling back to the top (again while pictures arriving stop the scroll) marks 我的素材
		assertTrue(waitFor(() -> {
			// A new smooth scroll is started only when the list is idle, so a running scroll is
			// never restarted.
			if (wf.getScrollState() == RecyclerView.SCROLL_STATE_IDLE)
				wf.smoothScrollToPosition(0);
			return labels(sa).equals("我的素材* 天空 海边");
		}));

		click(cats.getChildAt(2));
		// 纯色 has nothing in "my", so its rows are the empty my header, its own header, one item
		// and the footer.
		assertTrue(waitFor(() -> rows(sa).equals("HHSF") && labels(sa).equals("我的素材* 纯色")));
	}

	/** The label a link names is scrolled to once every page is in, whichever page comes last. */
	@Test
	public void linkedLabelIsShownWhicheverPageArrivesLast() throws Exception {
		main = launch();
		assertTrue(waitFor(() -> AgaoHelper.isAssetsResourceExtracted(main)));
		// Reflection reaches StubServer's private static server and handle method, so a new
		// context can wrap the normal answer with a 1 s delay for catid=311 only.
		Field f = StubServer.class.getDeclaredField("server");
		f.setAccessible(true);
		HttpServer server = (HttpServer) f.get(null);
		Method handle = StubServer.class.getDeclaredMethod("handle", HttpExchange.class);
		handle.setAccessible(true);
		server.createContext("/api/catsucai", ex -> { // 天空's page comes back after 海边's
			try {
				if (ex.getRequestURI().getQuery().contains("catid=311"))
					Thread.sleep(1000);
				handle.invoke(null, ex);
			} catch (Exception e) {
				// HttpHandler.handle may throw only IOException, so the sleep and reflection
				// exceptions are wrapped in it.
				throw new IOException(e);
			}
		});
		try {
			// This link names label 312 (海边), whose page now arrives before 天空's.
			AgaoHelper.sliderJump(main, "Meimeng://Sucaiku/bg/31/312", "背景素材");
			editor = Robolectric.buildActivity(ImageEditActivity.class, nextStarted(main)).setup().windowFocusChanged(true).get();
			SucaiActivity sa = startNext(editor);
			// Waits for the full rows, including the late page; idle(200) then lets the scroll to
			// the linked label finish before the star and header position are checked.
			assertTrue(waitFor(() -> rows(sa).equals("HSSHSSSSSSSSSLHSF") && sa.doingsetsucaiscount == 0));
			idle(200);
			assertEquals("我的素材 天空 海边*", labels(sa));
			assertNotNull(((RecyclerView) sa.findViewById(R.id.waterflow)).findViewHolderForAdapterPosition(14)); // 海边's header
		} finally {
			// Removed even when an assertion fails, so later tests that use the same static server
			// get answers without the delay.
			server.removeContext("/api/catsucai");
		}
	}

	@Test
	public void myListsDownloadsNewestFirst() throws Exception {
		SucaiActivity sa = openLibraryFromEditor();
		assertEquals(2, my(sa).size());
		// No dialog under the tag "" means the download started without a confirmation step.
		click(row(sa, 4)); // 1201: a background downloads at once, without asking
		assertNull(sa.getFragmentManager().findFragmentByTag(""));
		assertTrue(waitFor(() -> my(sa).size() == 3));
		click(row(sa, 6)); // 1202
		assertTrue(waitFor(() -> my(sa).size() == 4));
		// Each finished download goes to the top of "my", so the later 1202 comes before 1201.
		assertEquals(Arrays.asList("1202.png.sc", "1201.png.sc"), my(sa).subList(0, 2));
	}

	@Test
	public void remoteItemAsksThenDownloadsFileThumbAndCounts() throws Exception {
		openEditor();
		ImageEditToolFrag tb = editorList("person", 1);
		// The first entry of person's first sub-category is the download tile; tapping it opens
		// the library.
		assertTrue(tb.resAdapter.resList.get(0).isDownloadItem());
		tb.resListView.performItemClick(null, 0, 0);
		SucaiActivity sa = loaded(startNext(editor));
		assertEquals("HSSHSSF", rows(sa));
		// Captured so that the check is on the increase, whatever earlier tests downloaded from
		// the same stub; the count must not move until the dialog's button is pressed.
		int before = StubApi.downloadCount("s1401");
		click(row(sa, 4));
		SucaiDownloadDlg dlg = dialog(sa);
		assertEquals("卡通男孩", dlg.descTv.getText().toString());
		assertEquals(before, StubApi.downloadCount("s1401"));
		click(dlg.downloadbt);
		assertTrue(waitFor(() -> my(sa).size() == 3));
		assertEquals("1401.png.sc", my(sa).get(0));
		assertEquals(before + 1, StubApi.downloadCount("s1401"));
		// A confirmed download leaves both the file and its thumbnail under person/51, at the same
		// file name.
		assertTrue(sd("sucaidownload/person/51/1401.png.sc").isFile());
		assertTrue(sd("sucaipreview/person/51/1401.png.sc").isFile());
	}

	@Test
	public void pickLocalItemReturnsIt() throws Exception {
		SucaiActivity sa = openLibraryFromEditor();
		String first = my(sa).get(0);
		// Row 1 is the first "my" item; tapping a local item finishes the library with RESULT_OK
		// and the item's extras.
		click(row(sa, 1));
		assertTrue(sa.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(sa).getResultCode());
		Intent ret = shadowOf(sa).getResultIntent();
		assertEquals("bg", ret.getStringExtra("IntentParam_SucaiType"));
		Sucai sc = Sucai.fromIntent(ret);
		assertEquals(sd("sucaidownload/bg/31/" + first).getPath(), sc.localpath);
		assertEquals("bg", sc.sucaitype);
		// the DIY editor takes it as its background
		ImgEditFrag frag = (ImgEditFrag) editor.getFragmentManager().findFragmentByTag("imgEditFrag");
		assertFalse(frag.zoomBgView.isZoomBitmapSeted());
		// The result goes back against libraryIntent, the editor's own request, and only then does
		// the background bitmap get set.
		shadowOf(editor).receiveResult(libraryIntent, Activity.RESULT_OK, ret);
		assertTrue(waitFor(frag.zoomBgView::isZoomBitmapSeted));
	}

	@Test
	public void editModeDeletesAfterConfirm() throws Exception {
		SucaiActivity sa = openLibraryFromEditor();
		String first = my(sa).get(0);
		File file = sd("sucaidownload/bg/31/" + first), thumb = sd("sucaipreview/bg/31/" + first);
		assertTrue(file.isFile() && thumb.isFile());
		// The delete control stays hidden until the edit button in the "my" header (row 0) is
		// tapped.
		assertEquals(View.GONE, row(sa, 1).findViewById(R.id.sucai_delete).getVisibility());
		click(row(sa, 0).findViewById(R.id.sucai_edit));
		View del = row(sa, 1).findViewById(R.id.sucai_delete);
		assertEquals(View.VISIBLE, del.getVisibility());
		click(del);
		// The first tap only asks; the file is still there until the confirm button of the dialog
		// is pressed.
		assertTrue(file.isFile());
		click(ShadowDialog.getLatestDialog().findViewById(R.id.mconfirm_dlg_confirm_bt));
		assertFalse(file.exists() || thumb.exists());
		assertTrue(waitFor(() -> my(sa).size() == 1));
		// A deletion sets RESULT_OK on the library even though nothing was picked.
		assertEquals(Activity.RESULT_OK, shadowOf(sa).getResultCode());
	}

	@Test
	public void galleryOrCameraThenCropReturnsPicture() throws Exception {
		SucaiActivity sa = openLibraryFromEditor();
		String photo = photo(400, 300);
		click(sa.findViewById(R.id.btn_image));
		Intent pick = nextStarted(sa);
		// The gallery is asked for exactly one picture, and the chosen path comes back in the
		// "select_result" list.
		assertEquals(1, pick.getIntExtra("max_select_count", 0));
		shadowOf(sa).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("select_result", new ArrayList<>(Arrays.asList(photo))));
		Intent toCrop = nextStarted(sa);
		assertEquals(photo, toCrop.getStringExtra("photo_path"));
		CropActivity crop = Robolectric.buildActivity(CropActivity.class, toCrop).setup().get();
		View decor = crop.getWindow().getDecorView(); // one frame drawn, as the screen shows it
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		click(crop.findViewById(R.id.ok));
		assertTrue(waitFor(crop::isFinishing));
		shadowOf(sa).receiveResult(toCrop, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		assertTrue(sa.isFinishing());
		Sucai sc = Sucai.fromIntent(shadowOf(sa).getResultIntent());
		// The crop result lands at AgaoConfig.getGallerySelectedFile, and the ratio follows the
		// 400×300 photo: "4.3".
		assertEquals(AgaoConfig.getGallerySelectedFile(sa).getPath(), sc.localpath);
		assertEquals("4.3", sc.ratiostr);

		click(sa.findViewById(R.id.btn_camera));
		Intent cam = nextStarted(sa);
		assertEquals(com.milelin.agao.camera.CameraActivity.class.getName(), cam.getComponent().getClassName());
		// A camera result comes back under "pic_result" and goes on to the same crop screen as a
		// gallery pick.
		shadowOf(sa).receiveResult(cam, Activity.RESULT_OK, new Intent().putExtra("pic_result", photo));
		assertEquals(photo, nextStarted(sa).getStringExtra("photo_path"));
	}

	@Test
	public void offlinePanelReloads() throws Exception {
		openEditor();
		setOnline(false);
		click(toolbar().linearContainer.getChildAt(0));
		SucaiActivity sa = startNext(editor);
		View panel = sa.findViewById(R.id.network_failed);
		assertTrue(waitFor(() -> panel.getVisibility() == View.VISIBLE));
		assertEquals("请连接网络", ShadowToast.getTextOfLatestToast());
		// Offline, the panel and toast appear and no rows are built at all.
		assertEquals("", rows(sa));
		setOnline(true);
		click(sa.findViewById(R.id.reload));
		// The panel is hidden as soon as reload is tapped, before the rows come back.
		assertEquals(View.GONE, panel.getVisibility());
		assertTrue(waitFor(() -> rows(sa).equals("HSSHSSSSSSSSSLHSF")));

		click(sa.findViewById(R.id.network_setting));
		// The settings button opens the system Wi-Fi settings screen by its action.
		assertEquals("android.settings.WIFI_SETTINGS", nextStarted(sa).getAction());
	}

	// ---- the loader, as the editors use it ----

	@Test
	public void loaderListsCategoriesRecommendedAndLocalWithSpecialItems() throws Exception {
		openEditor();
		ImageEditToolFrag tb = editorList("person", 0);
		// Sub-category 0 is the recommended list; its download tile comes first, and item 1401
		// still needs downloading.
		assertEquals(2, tb.subAdapter.getCount()); // recommended + 卡通
		List<Sucai> recomm = tb.resAdapter.resList;
		assertEquals(2, recomm.size());
		assertTrue(recomm.get(0).isDownloadItem());
		assertEquals("1401", recomm.get(1).id);
		assertTrue(recomm.get(1).needDownload());

		tb.subcatListView.performItemClick(null, 1, 0);
		assertTrue(waitFor(() -> tb.resAdapter.resList != recomm));
		List<Sucai> local = tb.resAdapter.resList;
		// The local list is the download tile plus the two person files already under
		// sucaidownload/person/51.
		assertEquals(3, local.size());
		assertTrue(local.get(0).isDownloadItem());
		assertEquals(sd("sucaidownload/person/51").getPath(), new File(local.get(1).localpath).getParent());
		assertFalse(local.get(1).needDownload());

		// word's first category, 182, is the text bubbles
		ImageEditToolFrag wtb = editorList("word", 1);
		List<String> bubbles = new ArrayList<>();
		for (Sucai s : wtb.resAdapter.resList) {
			assertTrue(s.isTextBubbleItem());
			bubbles.add(s.name);
		}
		assertEquals(Arrays.asList("text", "rect", "oval"), bubbles);

		// the filter screen's borders: download tile, then the remove-border item
		File pic = AgaoConfig.getEdtingFile(main);
		assertTrue(BitmapUtil.saveBitmap(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888), pic.getPath()));
		FilterActivity fa = Robolectric.buildActivity(FilterActivity.class, new Intent(main, FilterActivity.class)
				.putExtra("IntentParam_BitmapPath", pic.getPath()).putExtra("IntentParam_RatioType", "1.1")).setup().get();
		((HorizontalListView) fa.findViewById(R.id.filter_bordersubcatlistview)).performItemClick(null, 0, 0);
		ListAdapter borders = ((HorizontalListView) fa.findViewById(R.id.filter_border_res_list)).getAdapter();
		// Four border entries are expected, beginning with the download tile and then the
		// remove-border item.
		assertTrue(waitFor(() -> borders.getCount() == 4));
		assertTrue(((ImgEditResAdapter) borders).resList.get(0).isDownloadItem());
		assertTrue(((ImgEditResAdapter) borders).resList.get(1).isRemoveBorderItem());
	}

	@Test
	public void loaderDownloadsAndReports() throws Exception {
		openEditor();
		ImageEditToolFrag tb = editorList("person", 0);
		assertEquals("1401", tb.resAdapter.resList.get(1).id);
		tb.resListView.performItemClick(null, 1, 0);
		SucaiDownloadDlg dlg = dialog(editor);
		click(dlg.downloadbt);
		// needDownload turns false on the same list object once the file is on disk, with no
		// reload of the list.
		assertTrue(waitFor(() -> !tb.resAdapter.resList.get(1).needDownload()));
		assertTrue(sd("sucaidownload/person/51/1401.png.sc").isFile());
		assertTrue(sd("sucaipreview/person/51/1401.png.sc").isFile());

		// a file the server does not have
		Sucai gone = new Sucai("{\"id\":\"9999\",\"sucaitype\":\"person\",\"subtype\":\"51\"}");
		gone.url = stubserver.StubServer.start() + "/img/9999.png";
		gone.thumburl = gone.url;
		editor.sucaiLoader.downloadSucai(gone);
		assertTrue(waitFor(() -> "图片下载失败，请重试".equals(ShadowToast.getTextOfLatestToast())));
	}

	// ---- the pickers ----

	@Test
	public void pickersShowGridPageAndHandOn() throws Exception {
		main = launch();
		TabbarFrag tabbar = (TabbarFrag) main.getFragmentManager().findFragmentById(R.id.tabbar_frag);
		click(tabbar.cellViews[3]);
		GuzhuangSucaiSelectActivity gz = startNext(main);
		assertEquals("古装", gz.titleFrag.titleTextView.getText().toString());
		ListAdapter a = grid(gz);
		// The guzhuang picker starts with one page of 4 in a grid of 2 columns, and "load more"
		// adds the fifth.
		assertTrue(waitFor(() -> a.getCount() == 4));
		assertEquals(2, ((PullToRefreshHeaderAndFooterGridView) gz.findViewById(R.id.sucaiselect_grid)).getRefreshableView().getNumColumns());
		click(gz.findViewById(R.id.sucaiselect_loadmore));
		assertTrue(waitFor(() -> a.getCount() == 5));
		// use(gz, 4) picks that fifth item; the picker passes it on to BianshenActivity tagged
		// "guzhuang".
		Intent next = use(gz, 4);
		assertEquals(BianshenActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("guzhuang", next.getStringExtra("IntentParam_FaceUsingType"));
		assertEquals("1805", Sucai.fromIntent(next).id);
		// The stub's counter for s1805 shows that choosing the item also fetched it.
		assertTrue(waitFor(() -> StubApi.downloadCount("s1805") > 0));

		click(tabbar.cellViews[4]);
		ShapeSucaiSelectActivity shape = startNext(main);
		assertTrue(waitFor(() -> grid(shape).getCount() == 4));
		next = use(shape, 0);
		assertEquals(BianshenActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1901", Sucai.fromIntent(next).id);

		// The body picker is opened from the home screen's midactionview3 rather than the tab bar,
		// and it goes on to FaceActivity instead.
		click(main.findViewById(R.id.midactionview3));
		BodySucaiSelectActivity body = startNext(main);
		assertTrue(waitFor(() -> grid(body).getCount() == 4));
		next = use(body, 1);
		assertEquals(FaceActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("body", next.getStringExtra("IntentParam_FaceUsingType"));
		assertEquals("1702", Sucai.fromIntent(next).id);
	}

	static ListAdapter grid(AbsSucaiSelectActivity picker) {
		// Counts read from this adapter are compared with plain material counts such as 4 and 5.
		return innerAdapter(((PullToRefreshHeaderAndFooterGridView) picker.findViewById(R.id.sucaiselect_grid)).getRefreshableView().getAdapter());
	}

	/** Taps the cell at pos and "use" in its preview; returns the screen asked for next. */
	static Intent use(AbsSucaiSelectActivity picker, int pos) {
		((PullToRefreshHeaderAndFooterGridView) picker.findViewById(R.id.sucaiselect_grid)).getRefreshableView().performItemClick(null, pos, pos);
		ShapePreviewDlg dlg = dialog(picker);
		click(dlg.downloadbt);
		return nextStarted(picker);
	}

	@Test
	public void previewAndDownloadDialogsStayWhenTheScreenIsRecreated() throws Exception {
		openEditor();
		click(((TabbarFrag) main.getFragmentManager().findFragmentById(R.id.tabbar_frag)).cellViews[4]);
		ActivityController<ShapeSucaiSelectActivity> shape = Robolectric.buildActivity(ShapeSucaiSelectActivity.class, nextStarted(main)).setup();
		assertTrue(waitFor(() -> grid(shape.get()).getCount() == 4));
		((PullToRefreshHeaderAndFooterGridView) shape.get().findViewById(R.id.sucaiselect_grid)).getRefreshableView().performItemClick(null, 0, 0);
		dialog(shape.get());
		// After recreate the controller's get() is the new activity, and the preview dialog has to
		// be found there and still showing.
		shape.recreate();
		// The explicit type witness is needed because the generic result is used directly as a
		// call target, where T could not be inferred.
		assertTrue(MaterialsTest.<ShapePreviewDlg>dialog(shape.get()).getDialog().isShowing());

		ActivityController<SucaiActivity> hair = Robolectric.buildActivity(SucaiActivity.class,
				AgaoConfig.sucaiListIntent(editor, "hair", "11", null)).setup();
		// Row 3 is 1001, a remote hair item, which asks before downloading.
		click(row(loaded(hair.get()), 3)); // 1001
		dialog(hair.get());
		hair.recreate();
		assertEquals("清爽短发", MaterialsTest.<SucaiDownloadDlg>dialog(hair.get()).descTv.getText().toString());
	}

	// ---- rules the screens rest on ----

	@Test
	public void localFileNamingAndParsing() throws Exception {
		// hair, as the face editor opens it: the file name carries the y offset
		openEditor();
		SucaiActivity sa = loaded(Robolectric.buildActivity(SucaiActivity.class,
				AgaoConfig.sucaiListIntent(editor, "hair", "11", null)).setup().get());
		assertEquals("HSHSSF", rows(sa));
		// In boyhair2_f100, the "_f100" part stands for a y offset of -100.
		assertEquals("boyhair2_f100.png.sc", my(sa).get(0));
		assertEquals(-100, sa.sucaisMap.get("").sucais.get(0).yoffset, 0);
		click(row(sa, 3)); // 1001, yoffset -108
		click(MaterialsTest.<SucaiDownloadDlg>dialog(sa).downloadbt);
		assertTrue(waitFor(() -> my(sa).size() == 2));
		// The download writes the offset of -108 into the name as "_f108.0".
		assertEquals("1001_f108.0.png.sc", my(sa).get(0));
		Sucai mine = sa.sucaisMap.get("").sucais.get(0);
		assertEquals(sd("sucaipreview/hair/11/1001_f108.0.png.sc").getPath(), mine.thumblocalpath);
		assertEquals("1001", mine.getSucaiIdFromFilename());

		// a file without its thumbnail is its own thumbnail
		File bare = sd("sucaidownload/hair/11/7_5.jpg.sc");
		// Created empty with no matching file under sucaipreview; addLocalItems scans the folder
		// again.
		assertTrue(bare.createNewFile());
		sa.addLocalItems();
		assertTrue(waitFor(() -> my(sa).size() == 3));
		Sucai b = sa.sucaisMap.get("").sucais.get(0);
		assertEquals(bare.getPath(), b.thumblocalpath);
		// In "7_5" the number after the underscore without an f gives a positive offset of 5.
		assertEquals(5, b.yoffset, 0);

		click(row(sa, 2)); // 1001 again, now local
		Sucai picked = Sucai.fromIntent(shadowOf(sa).getResultIntent());
		assertEquals("hair", picked.sucaitype);
		assertEquals(-108, picked.yoffset, 0);

		// a cropped photo picked as hair has no offset in its name
		SucaiActivity photoHair = loaded(Robolectric.buildActivity(SucaiActivity.class,
				AgaoConfig.sucaiListIntent(editor, "hair", "11", null)).setup().get());
		click(photoHair.findViewById(R.id.btn_image));
		shadowOf(photoHair).receiveResult(nextStarted(photoHair), Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("select_result", new ArrayList<>(Arrays.asList(photo(300, 300)))));
		// The crop screen is not run: the test writes the cropped bitmap itself at the file the
		// crop would produce and hands its path back as "pic_result".
		String cropped = AgaoConfig.getGallerySelectedFile(photoHair).getPath();
		assertTrue(BitmapUtil.saveBitmap(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888), cropped));
		shadowOf(photoHair).receiveResult(nextStarted(photoHair), Activity.RESULT_OK, new Intent().putExtra("pic_result", cropped));
		picked = Sucai.fromIntent(shadowOf(photoHair).getResultIntent());
		assertEquals(cropped, picked.localpath);
		// A path without an "_f" part in its name gives an offset of 0.
		assertEquals(0, picked.yoffset, 0);
	}

	@Test
	public void pagingEnds() throws Exception {
		main = launch();
		click(((TabbarFrag) main.getFragmentManager().findFragmentById(R.id.tabbar_frag)).cellViews[3]);
		GuzhuangSucaiSelectActivity gz = startNext(main);
		PullToRefreshHeaderAndFooterGridView grid = gz.findViewById(R.id.sucaiselect_grid);
		View more = gz.findViewById(R.id.sucaiselect_loadmore);
		assertTrue(waitFor(() -> grid(gz).getCount() == 4));
		// BOTH while more pages may exist: pulling down reloads and pulling up loads the next
		// page.
		assertEquals(PullToRefreshBase.Mode.BOTH, grid.getMode());
		assertEquals(1, gz.curpage);
		pull(grid, -300); // a finger pulls the grid's end up
		assertTrue(waitFor(() -> grid(gz).getCount() == 5 && gz.curpage == 2));
		click(more); // page 2 is empty: the end
		assertTrue(waitFor(() -> more.getVisibility() == View.GONE));
		assertEquals("没有更多数据", ShadowToast.getTextOfLatestToast());
		// After the end the grid allows only a pull from the start, and neither the count nor
		// curpage moves.
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, grid.getMode());
		assertEquals(5, grid(gz).getCount());
		assertEquals(2, gz.curpage);

		pull(grid, 300); // pulled down: the first page again
		// A pull down goes back to page 1: 4 items, "load more" shown again and mode BOTH.
		assertTrue(waitFor(() -> grid(gz).getCount() == 4 && more.getVisibility() == View.VISIBLE));
		assertEquals(PullToRefreshBase.Mode.BOTH, grid.getMode());
		assertEquals(1, gz.curpage);
	}

	/**
	 * Synthetic drag through the middle of v: DOWN, 10 MOVEs 10 ms apart, each a tenth of dy
	 * further, and UP at dy after 120 ms. The start is offset by -dy/2 so the drag is centred; for
	 * height 800 and dy -300 it runs from y 550 to 250. idle(100) lets the release's work run.
	 */
	static void pull(View v, int dy) {
		long t = android.os.SystemClock.uptimeMillis();
		int x = v.getWidth() / 2, y = v.getHeight() / 2 - dy / 2;
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 120, android.view.MotionEvent.ACTION_UP, x, y + dy, 0));
		idle(100);
	}

	@Test
	public void cachedListsServeOffline() throws Exception {
		// Online, the library and the loader save what they fetched.
		openLibraryFromEditor();
		editorList("person", 0);
		// Lists AgaoConfig keeps in memory are dropped as for a new process, so what follows can
		// come only from what was saved while online.
		newProcess();
		setOnline(false);

		// Offline, the library's categories and labels come from the saved lists.
		click(toolbar().linearContainer.getChildAt(0));
		SucaiActivity again = startNext(editor);
		assertTrue(waitFor(() -> labels(again).equals("我的素材* 天空 海边")));
		// With saved lists, the offline library shows its labels and no failure panel.
		assertEquals(View.GONE, again.findViewById(R.id.network_failed).getVisibility());
		assertEquals("风景", ((TextView) ((LinearLayout) again.findViewById(R.id.sucai_category_layout)).getChildAt(0)).getText().toString());

		// The loader: the saved recommended list, and for a type never fetched the download and
		// disconnect items.
		assertEquals("1401", editorList("person", 0).resAdapter.resList.get(1).id);
		ImageEditToolFrag tb = toolbar();
		// Cleared first so the wait below sees the list built for the sticker type.
		tb.resAdapter.resList = null;
		click(tb.linearContainer.getChildAt(3)); // sticker
		assertTrue(waitFor(() -> tb.resAdapter.resList != null));
		assertEquals(2, tb.resAdapter.resList.size());
		assertTrue(tb.resAdapter.resList.get(0).isDownloadItem());
		// A type never fetched offline gives just the download tile and the net-disconnect item,
		// along with the "请连接网络" toast.
		assertTrue(tb.resAdapter.resList.get(1).isNetDisconnectItem());
		assertEquals("请连接网络", ShadowToast.getTextOfLatestToast());
	}
}
