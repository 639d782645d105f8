/*
 * Robolectric tests that drive the photo editor as a user would, through its camera, gallery
 * picker, crop screen, material library, head manager and export. The shared fields are filled by
 * attach, which open calls once the home screen has started the editor, and every helper that
 * touches the editor reads them. A screen the editor starts is taken with leave, which pauses and
 * stops the editor, and its result is handed back with comeBack, which restarts and resumes it, so
 * the two are always called as a pair. Test photos are colour gradients built by px, so a pixel in
 * any output can be traced back to where it came from. RedShotCamera replaces the platform
 * camera's capture for the one test that enables it.
 */
package com.milelin.agao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore.Images.Media;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.milelin.agao.beans.Sucai;
import com.milelin.agao.bubble.TextBubble;
import com.milelin.agao.camera.CameraActivity;
import com.milelin.agao.crop.CropActivity;
import com.milelin.agao.crop.CropView;
import com.milelin.agao.filter.FilterActivity;
import com.milelin.agao.fragments.ImageEditToolFrag;
import com.milelin.agao.fragments.ImgEditFrag;
import com.milelin.agao.imageselector.ImageSelectorActivity;
import com.milelin.agao.imageselector.model.AlbumModel;
import com.milelin.agao.imageselector.model.PhotoModel;
import com.milelin.agao.views.AutoScrollViewPager;
import com.milelin.base.BitmapUtil;
import com.milelin.base.views.StickerItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The DIY editor (ImageEditActivity), opened from the home screen's second action view, with
 * pictures made for the run.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorTest extends AppTest {

	/**
	 * Set by open, or by launch in the slider test; ec, ed, frag and bar are replaced on each call
	 * to attach.
	 */
	MainActivity main;
	/**
	 * Kept so each test can drive the editor's lifecycle itself (pause, stop, restart, resume,
	 * newIntent).
	 */
	ActivityController<ImageEditActivity> ec;
	ImageEditActivity ed;
	ImgEditFrag frag;
	ImageEditToolFrag bar;

	/** A w x h photo whose colour tells where a pixel came from (see px). */
	static String photo(int w, int h) {
		// Row-major pixels: (x, y) sits at index y * w + x, so in a 600-wide photo pixel (2, 1) is
		// entry 602.
		int[] p = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				p[y * w + x] = px(x, y, w, h);
		// The name depends only on the size, so two calls with the same w and h write to the same
		// cache file.
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo" + w + "x" + h + ".png");
		BitmapUtil.saveBitmap(Bitmap.createBitmap(p, w, h, Bitmap.Config.ARGB_8888), f.getPath());
		return f.getPath();
	}

	/** Red grows to the right, green downwards. */
	static int px(int x, int y, int w, int h) {
		// Integer division truncates: for x = 360 in a 400-wide photo, red is 360 * 255 / 400 =
		// 229. Blue is fixed and Color.rgb sets full alpha, so every pixel is opaque.
		return Color.rgb(x * 255 / w, y * 255 / h, 200);
	}

	static void near(int want, int got, int tolerance) {
		// The largest difference over red, green and blue decides the result; alpha is not
		// compared. For example, a wanted red of 229 against 225 gives d = 4, which passes at
		// tolerance 8.
		int d = Math.max(Math.abs(Color.red(want) - Color.red(got)), Math.max(Math.abs(Color.green(want) - Color.green(got)),
				Math.abs(Color.blue(want) - Color.blue(got))));
		assertTrue(Integer.toHexString(want) + " vs " + Integer.toHexString(got), d <= tolerance);
	}

	/** One frame of the window, drawn as the display would draw it. */
	static Bitmap frame(Activity a) {
		// The bitmap takes the decor view's laid-out size, which must be non-zero for createBitmap
		// to succeed.
		View v = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		// Drawing runs every view's onDraw, which some views need before they can act (see
		// cropped).
		v.draw(new Canvas(b));
		return b;
	}

	/** What the material library hands back for a picked file. */
	static Intent picked(String type, String path) {
		// Only the type and local path are set, so the editor receives the same extras that
		// settoIntent writes for a library pick.
		Sucai sc = new Sucai("");
		sc.sucaitype = type;
		sc.localpath = path;
		Intent i = new Intent();
		sc.settoIntent(i);
		return i;
	}

	/**
	 * Must run before any helper that reads ed, frag or bar. launch, waitFor, click and
	 * nextStarted are inherited from AppTest.
	 */
	void open() throws Exception {
		main = launch();
		// The editor button is clicked only once AgaoHelper reports the assets as extracted.
		waitFor(() -> AgaoHelper.isAssetsResourceExtracted(main));
		click(main.findViewById(R.id.midactionview2));
		attach(nextStarted(main));
	}

	void attach(Intent intent) {
		// setup takes the activity through create, start and resume. Window focus is then
		// delivered as a real window would receive it.
		ec = Robolectric.buildActivity(ImageEditActivity.class, intent).setup().windowFocusChanged(true);
		ed = ec.get();
		// A fragment that is not found gives null here, and the tests that use frag or bar would
		// then fail.
		frag = (ImgEditFrag) ed.getFragmentManager().findFragmentByTag("imgEditFrag");
		bar = (ImageEditToolFrag) ed.getFragmentManager().findFragmentByTag("imgEditToolbar");
		// Lets the work posted during startup run before the test acts.
		idle(300);
	}

	/** The screen the editor asked for; the editor goes to the background. */
	Intent leave() {
		// The stop matters because comeBack begins with restart, which needs a stopped activity.
		Intent next = nextStarted(ed);
		ec.pause().stop();
		return next;
	}

	/** Back from the screen asked for with req, with its result (delivered before onResume, as Android does). */
	void comeBack(Intent req, int code, Intent data) {
		// Receiving the result before resume means the editor handles it in onActivityResult and
		// then reloads in onResume, in that order.
		ec.restart();
		shadowOf(ed).receiveResult(req, code, data);
		ec.resume();
		idle(300);
	}

	void category(int root) {
		// root is a child index in the toolbar's category strip; the wait needs the list to be
		// visible and to show more than one cell.
		click(bar.linearContainer.getChildAt(root));
		assertTrue(waitFor(() -> bar.resListView.getVisibility() == View.VISIBLE && bar.resListView.getChildCount() > 1));
	}

	void subcat(int pos) {
		// Waits until the sub-category list has a cell at pos, so a list that is still loading is
		// not clicked.
		assertTrue(waitFor(() -> bar.subcatListView.getChildCount() > pos));
		click(bar.subcatListView.getChildAt(pos));
		idle(100);
	}

	void tapItem(int pos) {
		assertTrue(waitFor(() -> bar.resListView.getChildCount() > pos));
		click(bar.resListView.getChildAt(pos));
	}

	/** Adds the first local item of a root category's sub-category. */
	StickerItem addLocal(int root, int subcat) {
		// The count before adding lets the wait below tell when exactly one new item has arrived.
		int n = frag.stickerView.getStickerItemBank().size();
		category(root);
		subcat(subcat);
		// Expects three entries with entry 1 stored locally; entry 0 is the download tile that
		// another test taps.
		assertTrue(waitFor(() -> bar.resAdapter.resList.size() == 3 && bar.resAdapter.resList.get(1).localpath != null));
		tapItem(1);
		assertTrue(waitFor(() -> frag.stickerView.getStickerItemBank().size() == n + 1));
		// Clicked after the item is in the bank, before last reads it.
		click(bar.chaImageView);
		return last();
	}

	/**
	 * Returns the last item in the bank's iteration order, or null if the bank is empty; the tests
	 * treat that item as the one just added.
	 */
	StickerItem last() {
		StickerItem it = null;
		for (Iterator<StickerItem> i = frag.stickerView.getStickerItemBank().values().iterator(); i.hasNext();)
			it = i.next();
		return it;
	}

	/** A finger put down on v at the first (x, y) of v, moved through the others and lifted. */
	void drag(View v, float... pts) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		int n = pts.length;
		for (int i = 0; i <= n; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			int k = Math.min(i, n - 2);
			// The event times t + i are 2 ms apart, so each gesture counts as a quick touch.
			MotionEvent e = MotionEvent.obtain(t, t + i, action, at[0] + pts[k], at[1] + pts[k + 1], 0);
			ed.dispatchTouchEvent(e);
			e.recycle();
		}
		idle(50);
	}

	/**
	 * Maps a point on the item's bitmap to stickerView coordinates through the item's current
	 * matrix.
	 */
	static float[] map(StickerItem it, float x, float y) {
		float[] p = { x, y };
		it.matrix.mapPoints(p);
		return p;
	}

	@Test
	public void backgroundFromCameraGalleryOrLibraryTakesThePictureRatio() throws Exception {
		// The route under test: camera, then crop, then the editor. The canvas takes the crop's
		// ratio.
		open();
		click(frag.tipCameraView);
		Intent cam = leave();
		assertEquals(CameraActivity.class.getName(), cam.getComponent().getClassName());
		String shot = photo(600, 400);
		// The camera's result is a file path; the editor then asks the crop screen for that path.
		comeBack(cam, Activity.RESULT_OK, new Intent().putExtra("pic_result", shot));
		Intent cropReq = leave();
		assertEquals(shot, cropReq.getStringExtra("photo_path"));
		CropActivity crop = cropScreen(cropReq);
		cropped(crop);
		// The crop screen's own result code and intent are handed back unchanged.
		comeBack(cropReq, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		assertTrue(waitFor(() -> frag.zoomBgView.isZoomBitmapSeted()));
		// A 600 x 400 photo opens the crop screen with 4:3 preselected (see
		// cropPresetFollowsThePhoto...), and the editor takes that ratio.
		assertEquals("4.3", frag.getRatioType());
		View box = ed.findViewById(R.id.imageedit_container);
		// The 0.02 tolerance covers integer rounding of the laid-out size.
		assertEquals(4 / 3f, box.getWidth() / (float) box.getHeight(), 0.02);

		// The title's first icon opens the gallery picker (see cropRequest); its photo goes to the crop screen too.
		String chosen = photo(300, 300);
		Intent crop2 = cropRequest(chosen);
		assertEquals(CropActivity.class.getName(), crop2.getComponent().getClassName());
		assertEquals(chosen, crop2.getStringExtra("photo_path"));
		// A cancelled crop leaves the background and ratio as they were.
		comeBack(crop2, Activity.RESULT_CANCELED, null);

		// The first root category opens the material library for backgrounds.
		click(bar.linearContainer.getChildAt(0));
		Intent lib = leave();
		assertEquals(SucaiActivity.class.getName(), lib.getComponent().getClassName());
		assertEquals("bg", lib.getStringExtra("IntentParam_SucaiType"));
		// A 300 x 400 background from the library, with no crop step.
		comeBack(lib, Activity.RESULT_OK, picked("bg", photo(300, 400)));
		assertTrue(waitFor(() -> "3.4".equals(frag.getRatioType()))); // once the items are back
		// The background keeps its own pixel height of 400.
		assertTrue(waitFor(() -> frag.zoomBgView.getZoomBitmapHeight() == 400));
		assertEquals(3 / 4f, box.getWidth() / (float) box.getHeight(), 0.02);
	}

	@Test
	public void stripsAddPeopleWordsAndStickers() throws Exception {
		open();
		// Root 1 is people and root 2 is words; the third item comes from root 3 below.
		addLocal(1, 1);
		addLocal(2, 2); // words: 气泡 comes first in the strip, 文字 second

		category(3);
		subcat(0); // 推荐: the server's list, to download first
		// Two entries: the download tile and one server item that is not on the phone yet.
		assertTrue(waitFor(() -> bar.resAdapter.resList.size() == 2 && bar.resAdapter.resList.get(1).needDownload()));
		tapItem(1);
		// The download dialog is registered under an empty tag.
		DialogFragment dlg = (DialogFragment) ed.getFragmentManager().findFragmentByTag("");
		click(dlg.getView().findViewById(R.id.down_dlg_down_bt));
		Dialog wait = ShadowDialog.getLatestDialog(); // shown while it downloads
		// Waits for the progress dialog to close and for the item to become local.
		assertTrue(waitFor(() -> !wait.isShowing() && !bar.resAdapter.resList.get(1).needDownload()));
		tapItem(1);
		assertTrue(waitFor(() -> frag.stickerView.getStickerItemBank().size() == 3));
		ArrayList<String> types = new ArrayList<>();
		// stickerSucaiMap links each added item to its library entry; the bank's order gives the
		// types in the order they were added.
		for (StickerItem it : frag.stickerView.getStickerItemBank().values())
			types.add(frag.stickerSucaiMap.get(it).sucaitype);
		assertEquals("[person, word, sticker]", types.toString());

		tapItem(0); // the download tile opens the library at this category
		Intent lib = nextStarted(ed);
		assertEquals(SucaiActivity.class.getName(), lib.getComponent().getClassName());
		assertEquals("sticker", lib.getStringExtra("IntentParam_SucaiType"));
	}

	@Test
	public void addedItemsMoveScaleRotateMirrorAndDelete() throws Exception {
		open();
		StickerItem it = addLocal(3, 1);
		View sv = frag.stickerView;
		int bw = it.getShowBitmap().getWidth(), bh = it.getShowBitmap().getHeight();
		// The centre of the bitmap is mapped before and after the drag; a move only translates it,
		// by (20, 10).
		float[] c = map(it, bw / 2f, bh / 2f);
		drag(sv, c[0], c[1], c[0] + 20, c[1] + 10);
		float[] c2 = map(it, bw / 2f, bh / 2f);
		assertEquals(c[0] + 20, c2[0], 0.5);
		assertEquals(c[1] + 10, c2[1], 0.5);

		// Buttons sit on the corners of the box round the item, half a button out.
		float h = StickerItem.Help_button_width / 2f;
		float[] tl = map(it, 0, 0), br = map(it, bw, bh);
		// A tap right of the box's right edge and above its top edge hits the top-right button.
		// After the mirror, bitmap point (0, 0) sits on the old right edge.
		drag(sv, br[0] + h, tl[1] - h); // mirror, top right
		assertEquals(br[0], map(it, 0, 0)[0], 0.5);

		// The bottom-right button turns a quarter clockwise and stretches by 1.5 about the centre.
		float w0 = map(it, 0, 0)[0] - map(it, bw, 0)[0], h0 = map(it, 0, bh)[1] - map(it, 0, 0)[1]; // mirrored
		// In screen coordinates, with y pointing down, turning (dx, dy) a quarter clockwise gives
		// (-dy, dx). Scaling that by 1.5 sets the end point: with dx = 60 and dy = 40, the finger
		// ends 60 left of and 90 below the centre.
		float dx = br[0] + h - c2[0], dy = br[1] + h - c2[1];
		drag(sv, br[0] + h, br[1] + h, c2[0] - dy * 1.5f, c2[1] + dx * 1.5f);
		float[] a = map(it, 0, 0), b = map(it, 0, bh);
		// The edge from (0, 0) to (0, bh) had length h0 going down; after the turn and stretch it
		// runs 1.5 * h0 to the left.
		assertEquals(-h0 * 1.5f, b[0] - a[0], 1); // the item's downward edge now points left
		assertEquals(0, b[1] - a[1], 1);
		float[] c3 = map(it, bw / 2f, bh / 2f);
		// Rotation and scaling are about the centre, so the centre does not move.
		assertEquals(c2[0], c3[0], 0.5);

		// The delete button turned with it: from the top left to the top right.
		float hw = w0 * 0.75f + h, hh = h0 * 0.75f + h;
		drag(sv, c3[0] + hh, c3[1] - hw);
		assertTrue(frag.stickerView.isEmpty());
		assertTrue(frag.stickerSucaiMap.isEmpty());
		// Deleting also releases the item's bitmap, so getShowBitmap returns null.
		assertNull(it.getShowBitmap());
	}

	@Test
	public void textBubblesTypeMoveDragTheirTailAndDelete() throws Exception {
		open();
		category(2);
		subcat(1); // 气泡: text, rect and oval
		assertTrue(waitFor(() -> bar.resAdapter.resList.get(0).isTextBubbleItem()));
		// Tapping entries 0, 1 and 2 adds the text, rect and oval bubbles, in that order.
		for (int i = 0; i < 3; i++)
			tapItem(i);
		idle(200);
		ArrayList<String> shapes = new ArrayList<>();
		for (TextBubble b : frag.textBubbleView.textBubbles)
			shapes.add(b.shape);
		assertEquals("[text, rect, oval]", shapes.toString());
		TextBubble b = frag.textBubbleView.textBubbles.get(2); // the newest is on top, ready for typing
		assertTrue(b.editText.hasFocus());
		assertTrue(shadowOf(ed.getSystemService(InputMethodManager.class)).isSoftInputVisible());
		// Commits text through an input connection, the same path the soft keyboard uses.
		b.editText.onCreateInputConnection(new EditorInfo()).commitText("Hello", 1);
		assertEquals("Hello", b.editText.getText().toString());

		// A press pad / 2 in from the bottom-left corner lands on the bubble's padding, off the
		// text and the dot, so the drag moves the whole bubble.
		int left = b.getLeft(), top = b.getTop(), pad = b.dot.getWidth() / 2;
		drag(b, pad / 2f, b.getHeight() - pad / 2f, pad / 2f + 30, b.getHeight() - pad / 2f + 20);
		assertEquals(left + 30, b.getLeft());
		assertEquals(top + 20, b.getTop());
		// Dragging the dot shifts b.x and b.y by the drag, while the bubble's own position stays
		// where it was.
		int x = b.x, y = b.y;
		drag(b.dot, pad, pad, pad + 40, pad + 30);
		assertEquals(x + 40, b.x);
		assertEquals(y + 30, b.y);
		assertEquals(left + 30, b.getLeft());

		// Delete removes the bubble both from the textBubbles list and from the view.
		click(b.delete);
		assertEquals(2, frag.textBubbleView.textBubbles.size());
		assertEquals(-1, frag.textBubbleView.indexOfChild(b));
	}

	@Test
	public void headsComeFromTheHeadManager() throws Exception {
		open();
		// A head file placed in the head directory before the manager opens, so the grid finds it.
		String head = new File(AgaoConfig.headSaveDir(ed), "h1.png.sc").getPath();
		Bitmap hb = Bitmap.createBitmap(50, 60, Bitmap.Config.ARGB_8888);
		hb.eraseColor(Color.YELLOW);
		BitmapUtil.saveBitmap(hb, head);
		click(ed.findViewById(R.id.title_right_iv));
		Intent req = leave();
		// With no heads added yet, the selection is sent as an empty JSON array.
		assertEquals("[]", req.getStringExtra("IntentParam_SelectedHeads"));
		HeadManagerActivity hm = Robolectric.buildActivity(HeadManagerActivity.class, req).setup().get();
		GridView grid = hm.findViewById(R.id.headmanager_grid);
		// Two cells: the saved head and the add cell.
		assertTrue(waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == 2)); // the head and the add cell
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// The head manager's result is handed back, and the editor adds the chosen head.
		comeBack(req, shadowOf(hm).getResultCode(), shadowOf(hm).getResultIntent());
		assertTrue(waitFor(() -> frag.getAllAddedHeadSucai().size() == 1));
		click(ed.findViewById(R.id.title_right_iv));
		// Once added, the head's path goes back to the manager as the first entry of the
		// selection.
		assertEquals(head, new JSONArray(nextStarted(ed).getStringExtra("IntentParam_SelectedHeads")).getString(0));

		// A head made through the head manager's add cell comes back to this editor (singleTask).
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK,
				ed.getPackageManager().getActivityInfo(ed.getComponentName(), 0).launchMode);
		// singleTask makes the editor receive a later start through onNewIntent rather than as a
		// new instance; the BitmapPath extra then adds a second head.
		ec.newIntent(new Intent(ed, ImageEditActivity.class).putExtra("IntentParam_BitmapPath", head));
		assertTrue(waitFor(() -> frag.getAllAddedHeadSucai().size() == 2));
	}

	/** Adds a local item of a root category, drags it by (dx, dy), and returns where one of its solid pixels went and its colour. */
	int[] placed(int root, float dx, float dy) {
		// Words live in sub-category 2 and the other roots in sub-category 1 (as the other tests
		// use them).
		StickerItem it = addLocal(root, root == 2 ? 2 : 1);
		Bitmap bmp = it.getShowBitmap();
		float[] c = map(it, bmp.getWidth() / 2f, bmp.getHeight() / 2f);
		drag(frag.stickerView, c[0], c[1], c[0] + dx, c[1] + dy);
		int x = bmp.getWidth() / 2, y = bmp.getHeight() / 2;
		// Walks down from the centre until both this pixel and the one 3 rows above are fully
		// opaque, so the sample is not an edge or a thin line.
		while (Color.alpha(bmp.getPixel(x, y)) < 255 || Color.alpha(bmp.getPixel(x, y - 3)) < 255) // a word may be a frame
			y++;
		// The + 0.5 maps the middle of the pixel, not its corner.
		c = map(it, x + 0.5f, y + 0.5f);
		return new int[] { (int) c[0], (int) c[1], bmp.getPixel(x, y) };
	}

	@Test
	public void nextExportsTheCanvasAndOpensTheFilterScreen() throws Exception {
		open();
		// With nothing edited, Next only shows a toast and does not leave.
		click(ed.findViewById(R.id.title_right_iv2));
		assertEquals("未进行任何操作", ShadowToast.getTextOfLatestToast());

		click(bar.linearContainer.getChildAt(0));
		Intent lib = leave();
		comeBack(lib, Activity.RESULT_OK, picked("bg", photo(400, 300)));
		assertTrue(waitFor(() -> frag.zoomBgView.isZoomBitmapSeted()));
		// Each item is dragged from the middle to its own place: a person, a word and a sticker.
		int[][] items = { placed(1, 100, 30), placed(2, -50, 80), placed(3, -100, -70) };
		category(2);
		subcat(1);
		tapItem(1); // a rect bubble
		TextBubble b = frag.textBubbleView.textBubbles.get(0);
		b.editText.onCreateInputConnection(new EditorInfo()).commitText("WWWW", 1);
		idle(200);

		click(ed.findViewById(R.id.title_right_iv2));
		// Next writes the canvas to the editing file and passes the path and ratio to the filter
		// screen.
		Intent next = nextStarted(ed);
		assertEquals(FilterActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("4.3", next.getStringExtra("IntentParam_RatioType"));
		String path = next.getStringExtra("IntentParam_BitmapPath");
		assertEquals(AgaoConfig.getEdtingFile(ed).getPath(), path);
		Bitmap out = BitmapFactory.decodeFile(path);

		// Everything keeps its place relative to the canvas.
		View box = ed.findViewById(R.id.imageedit_container);
		// fx and fy scale view coordinates into export pixels; the export has the canvas's shape,
		// so fx and fy are close.
		float fx = out.getWidth() / (float) box.getWidth(), fy = out.getHeight() / (float) box.getHeight();
		// For a 400 x 300 background, the export's 9/10 width and 1/10 height is background pixel
		// (360, 30).
		near(px(360, 30, 400, 300), out.getPixel(out.getWidth() * 9 / 10, out.getHeight() / 10), 8);
		for (int[] it : items)
			near(it[2], out.getPixel((int) (it[0] * fx), (int) (it[1] * fy)), 8);
		int dark = 0; // the typed text, inside the bubble's white body
		int bx = b.getLeft() + b.editText.getLeft(), by = b.getTop() + b.editText.getTop();
		for (int x = bx; x < bx + b.editText.getWidth(); x++)
			for (int y = by; y < by + b.editText.getHeight(); y++)
				if (Color.red(out.getPixel((int) (x * fx), (int) (y * fy))) < 100)
					dark++;
		assertTrue(dark > 20);
	}

	@Test
	public void leavingAndComingBackReloadsTheItems() throws Exception {
		open();
		click(bar.linearContainer.getChildAt(0));
		comeBack(leave(), Activity.RESULT_OK, picked("bg", photo(400, 300)));
		assertTrue(waitFor(() -> frag.zoomBgView.isZoomBitmapSeted()));
		StickerItem it = addLocal(1, 1);
		ec.pause().stop();
		assertNull(frag.zoomBgView.getZoomBitmap());
		assertNull(it.getShowBitmap());
		ec.restart().resume();
		assertTrue(waitFor(() -> frag.zoomBgView.isZoomBitmapSeted() && it.getShowBitmap() != null));
		assertFalse(frag.zoomBgView.getZoomBitmap().isRecycled());
		Bitmap shown = frame(ed);
		int[] at = new int[2];
		frag.stickerView.getLocationInWindow(at);
		float[] c = map(it, it.getShowBitmap().getWidth() / 2f, it.getShowBitmap().getHeight() / 2f);
		near(it.getShowBitmap().getPixel(it.getShowBitmap().getWidth() / 2, it.getShowBitmap().getHeight() / 2),
				shown.getPixel(at[0] + (int) c[0], at[1] + (int) c[1]), 2);
	}

	@Test
	public void twoGalleryCropsInARowThroughTheLibraryEachBecomeTheBackground() throws Exception {
		open();
		// A one-element array so the lambda in waitFor can read the latest crop.
		Bitmap[] shot = new Bitmap[1];
		for (String photo : new String[] { photo(400, 300), photo(300, 400) }) {
			click(bar.linearContainer.getChildAt(0));
			Intent lib = leave();
			// The library screen is run for real here: its image button opens the picker, and it
			// then sends the pick to the crop screen.
			SucaiActivity sa = Robolectric.buildActivity(SucaiActivity.class, lib).setup().get();
			click(sa.findViewById(R.id.btn_image));
			Intent pick = nextStarted(sa);
			shadowOf(sa).receiveResult(pick, Activity.RESULT_OK,
					new Intent().putStringArrayListExtra("select_result", new ArrayList<>(Arrays.asList(photo))));
			Intent toCrop = nextStarted(sa);
			CropActivity crop = cropScreen(toCrop);
			shot[0] = cropped(crop); // both crops are written to the same file
			// The crop result goes to the library, whose own result then goes to the editor.
			shadowOf(sa).receiveResult(toCrop, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
			comeBack(lib, shadowOf(sa).getResultCode(), shadowOf(sa).getResultIntent());
			// The crop's height tells which of the two crops is now shown, since both share one
			// file path.
			assertTrue(waitFor(() -> frag.zoomBgView.getZoomBitmapHeight() == shot[0].getHeight()));
			assertFalse(frag.zoomBgView.getZoomBitmap().isRecycled());
			// Drawing a frame after each swap runs the editor's onDraw with the new background.
			frame(ed);
		}
		click(ed.findViewById(R.id.title_right_iv2));
		Bitmap out = BitmapFactory.decodeFile(nextStarted(ed).getStringExtra("IntentParam_BitmapPath"));
		// After the loop, shot[0] is the second crop, and the export must show its pixels.
		near(shot[0].getPixel(shot[0].getWidth() * 9 / 10, shot[0].getHeight() / 10),
				out.getPixel(out.getWidth() * 9 / 10, out.getHeight() / 10), 8);
	}

	@Test
	public void backWithEditsAsksFirst() throws Exception {
		open();
		// The first Back only hides the start tip.
		ed.onBackPressed(); // the start tip goes first
		assertEquals(View.GONE, frag.tipLayout.getVisibility());
		addLocal(3, 1);
		category(1);
		// The title cell of root 1 is marked as selected while its list is open.
		assertTrue(((ViewGroup) bar.linearContainer.getChildAt(1)).getChildAt(1).isSelected()); // its title shows as chosen
		// The next Back closes the list and shows the category strip again.
		ed.onBackPressed(); // then an open list
		assertEquals(View.VISIBLE, bar.linearContainer.getVisibility());
		assertFalse(ed.isFinishing());
		// With an item added, Back opens a confirmation dialog instead of finishing.
		ed.onBackPressed();
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		assertFalse(ed.isFinishing());
		click(dlg.findViewById(R.id.confirm_dlg_bt)); // 退出
		assertTrue(ed.isFinishing());

		// A new editor with no edits, still needing two Backs: one for the tip, then one that
		// finishes at once.
		attach(new Intent(main, ImageEditActivity.class));
		ed.onBackPressed();
		ed.onBackPressed(); // nothing edited: no question
		assertTrue(ed.isFinishing());
	}

	/** Swipes the home sliders to slide n and taps it. */
	static void slide(AutoScrollViewPager pager, int n) {
		// false jumps straight to the page without a scroll animation; idling the main looper lets
		// the pager build it, and the page is then found by its tag n.
		pager.setCurrentItem(n, false);
		shadowOf(Looper.getMainLooper()).idle();
		click(pager.findViewWithTag(n));
	}

	@Test
	public void sliderLinksOpenACategoryOrTheLibrary() throws Exception {
		main = launch();
		AutoScrollViewPager pager = main.findViewById(R.id.home_viewPager);
		// The four slides come from home data that is loaded in the background.
		assertTrue(waitFor(() -> pager.getAdapter().getCount() == 4));
		slide(pager, 1); // Meimeng://DIYTuijian/sticker/1
		attach(nextStarted(main));
		assertTrue(waitFor(() -> bar.resListView.getVisibility() == View.VISIBLE));
		assertEquals("sticker", ed.currentSucaiType);
		// Slide 1 opens the editor on the sticker category with sub-type 71 selected at position
		// 1, and with three list entries.
		assertEquals("71", ed.currentSubType);
		assertEquals(1, bar.subAdapter.subcatSelPos);
		assertEquals(3, bar.resAdapter.resList.size());
		ec.pause().stop().destroy();

		// Again, now that the sub-categories are known on the phone.
		slide(pager, 1);
		attach(nextStarted(main));
		assertTrue(waitFor(() -> "71".equals(ed.currentSubType) && bar.resListView.getVisibility() == View.VISIBLE));
		assertEquals(1, bar.subAdapter.subcatSelPos);

		slide(pager, 2); // Meimeng://Sucaiku/bg/31/311
		attach(nextStarted(main));
		// Slide 2 makes the editor open the library at once, passing type, sub-type and
		// sub-sub-type.
		Intent lib = nextStarted(ed);
		assertEquals(SucaiActivity.class.getName(), lib.getComponent().getClassName());
		assertEquals("bg", lib.getStringExtra("IntentParam_SucaiType"));
		assertEquals("31", lib.getStringExtra("IntentParam_SucaiSubType"));
		assertEquals("311", lib.getStringExtra("IntentParam_SucaiSubSubType"));
	}

	@Test
	@Config(qualifiers = "w1080dp-h1920dp")
	public void exportScalesToAtLeastTheMinimumPixelsAndStickersWithIt() throws Exception {
		open();
		View box = ed.findViewById(R.id.imageedit_container);
		int cw = box.getWidth();
		assertEquals(1080, cw);
		assertEquals(1080, box.getHeight());
		// No background: white, capped at 360*1440 pixels with the canvas's shape.
		Bitmap blank = frag.newExportEditingBitmap();
		assertEquals(720, blank.getWidth());
		assertEquals(720, blank.getHeight());
		assertEquals(Color.WHITE, blank.getPixel(5, 5));

		// A smaller background is enlarged to reach 360*1440 pixels; stickers grow with it.
		click(bar.linearContainer.getChildAt(0));
		comeBack(leave(), Activity.RESULT_OK, picked("bg", photo(300, 300)));
		assertTrue(waitFor(() -> frag.zoomBgView.isZoomBitmapSeted()));
		StickerItem it = addLocal(3, 1);
		Bitmap out = frag.newExportEditingBitmap();
		assertEquals(720, out.getWidth());
		assertEquals(720, out.getHeight());
		// Scale from view to export: 720 / 1080 = 2/3, which also scales the sticker's mapped
		// centre.
		float f = 720f / cw;
		int bw = it.getShowBitmap().getWidth(), bh = it.getShowBitmap().getHeight();
		float[] c = map(it, bw / 2f, bh / 2f);
		near(it.getShowBitmap().getPixel(bw / 2, bh / 2), out.getPixel(Math.round(c[0] * f), Math.round(c[1] * f)), 8);
		// The 300 x 300 background is enlarged 2.4 times, so export pixel (360, 72) comes from
		// background pixel (150, 30).
		near(px(150, 30, 300, 300), out.getPixel(360, 72), 8);

		// A larger one keeps its size.
		click(bar.linearContainer.getChildAt(0));
		comeBack(leave(), Activity.RESULT_OK, picked("bg", photo(1000, 1000)));
		assertTrue(waitFor(() -> frag.zoomBgView.getZoomBitmapWidth() == 1000));
		// 1000 * 1000 is already above 518,400, so no enlargement is applied.
		assertEquals(1000, frag.newExportEditingBitmap().getWidth());
	}

	@Test
	public void touchesFindItemsByPixelAndBubblesByTheirParts() throws Exception {
		open();
		StickerItem person = addLocal(1, 1); // people take a touch only on their pixels
		StickerItem sticker = addLocal(3, 1);
		View sv = frag.stickerView;
		// A single pair makes a tap; tapping empty canvas clears the selection.
		drag(sv, 1, 1); // empty canvas: nothing stays chosen
		assertFalse(sticker.isDrawHelpTool);
		// A transparent pixel of a person does not select it.
		float[] p = map(person, 2, 2); // a clear pixel of the person, outside the sticker
		drag(sv, p[0], p[1]);
		assertFalse(person.isDrawHelpTool);
		p = map(person, 60, 200);
		drag(sv, p[0], p[1]);
		assertTrue(person.isDrawHelpTool);
		// A sticker takes a tap anywhere in its box, even on a clear pixel, and the person that
		// was selected is released.
		p = map(sticker, 2, 2); // a clear pixel of a sticker still counts
		drag(sv, p[0], p[1]);
		assertTrue(sticker.isDrawHelpTool);
		assertFalse(person.isDrawHelpTool);

		category(2);
		subcat(1);
		tapItem(1);
		TextBubble b = frag.textBubbleView.textBubbles.get(0);
		assertEquals(View.VISIBLE, b.delete.getVisibility());
		// The stickerView tap also releases the bubble, hides its delete button and removes focus
		// from its text.
		drag(sv, 1, 1); // empty canvas: the bubble lets go
		assertFalse(b.isSelected());
		assertEquals(View.GONE, b.delete.getVisibility());
		assertFalse(b.editText.hasFocus());
		int pad = b.dot.getWidth() / 2; // its body, off the text, selects and drags it without editing
		drag(b, pad / 2f, b.getHeight() - pad / 2f);
		assertTrue(b.isSelected());
		assertFalse(b.editText.hasFocus());
		drag(b.editText, b.editText.getWidth() / 2f, b.editText.getHeight() / 2f); // a short tap on its text edits it
		assertTrue(b.editText.hasFocus());
		assertTrue(shadowOf(ed.getSystemService(InputMethodManager.class)).isSoftInputVisible());
	}

	@Test
	public void textStickerModifyButtonFollowsItsTurnThroughASizeChange() {
		// A StickerView in a plain activity, without the editor, so only the view's own touch
		// handling is tested.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		com.milelin.base.views.StickerView view = new com.milelin.base.views.StickerView(a);
		a.setContentView(view);
		idle(50);
		ArrayList<Object> told = new ArrayList<>();
		view.setOnTextStickerModifyListener(told::add);
		// Its box is the whole 100 x 60 bitmap, with centre (50, 30).
		StickerItem it = view.addBitImage(Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888), new android.graphics.Rect(10, 10, 90, 50), "Hi", false);
		// Its modify button sits on the box's bottom left, half a button out. A quarter turn
		// clockwise in two steps takes it to the top left; half as large again moves it out.
		float h = StickerItem.Help_button_width / 2f;
		it.updateByAngle(45);
		it.updateByAngle(45);
		for (float s : new float[] { 1, 1.5f }) {
			if (s > 1)
				it.updateByScale(s);
			// The bottom-left corner's offset (-50, 30) from the centre, turned a quarter
			// clockwise, becomes (-30, -50), and the outward half-button offset (-h, +h) becomes
			// (-h, -h). Both are multiplied by s: at s = 1.5 the tap is 45 + h left of and 75 + h
			// above the centre.
			float[] c = map(it, 50, 30);
			long t = SystemClock.uptimeMillis();
			for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
				MotionEvent e = MotionEvent.obtain(t, t, action, c[0] - 30 * s - h, c[1] - 50 * s - h, 0);
				view.dispatchTouchEvent(e);
				e.recycle();
			}
		}
		// One callback for each of the two taps, one before the scale and one after it.
		assertEquals(2, told.size());
	}

	// Crop, camera and picker, as the editor opens them.

	/** The editor's title camera icon, a photo from the picker, and the crop screen it then asks for. */
	Intent cropRequest(String photo) {
		// The picker is asked for a single photo; its pick goes back to the editor, which then
		// requests the crop screen.
		click(ed.findViewById(R.id.title_right_iv0));
		Intent pick = leave();
		assertEquals(ImageSelectorActivity.class.getName(), pick.getComponent().getClassName());
		assertEquals(1, pick.getIntExtra("max_select_count", 0));
		ArrayList<String> chosen = new ArrayList<>();
		chosen.add(photo);
		comeBack(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", chosen));
		return leave();
	}

	static CropActivity cropScreen(Intent request) {
		// The request's photo_path decides which photo the crop screen loads.
		return Robolectric.buildActivity(CropActivity.class, request).setup().get();
	}

	/**
	 * Presses ok on the crop screen and returns the saved picture. A frame is drawn first: the crop
	 * view works out its frame and transform while drawing, and Robolectric draws only when asked.
	 */
	static Bitmap cropped(CropActivity crop) {
		frame(crop);
		click(crop.findViewById(R.id.ok));
		assertTrue(waitFor(crop::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		String path = shadowOf(crop).getResultIntent().getStringExtra("pic_result");
		// Every crop is saved to the same gallery-selected file.
		assertEquals(AgaoConfig.getGallerySelectedFile(crop).getPath(), path);
		return BitmapFactory.decodeFile(path);
	}

	@Test
	public void cropReturnsThePictureAtTheChosenRatioWithThePhotosPixels() throws Exception {
		open();
		Intent req = cropRequest(photo(600, 400));
		CropActivity crop = cropScreen(req);
		assertTrue(crop.findViewById(R.id.ratio43).isSelected());
		click(crop.findViewById(R.id.ratio11));
		Bitmap out = cropped(crop);
		// 1:1 on a 600 x 400 photo takes the full height: 400 x 400.
		assertEquals(400, out.getWidth());
		assertEquals(400, out.getHeight());
		for (int[] p : new int[][] { { 5, 5 }, { 399, 200 }, { 200, 399 } })
			near(px(p[0], p[1], 600, 400), out.getPixel(p[0], p[1]), 2);
		comeBack(req, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
		assertEquals("1.1", frag.getRatioType());
	}

	@Test
	public void cropPresetFollowsThePhotoAndTheFrameMapsBackThroughTurns() throws Exception {
		Intent req = new Intent(RuntimeEnvironment.getApplication(), CropActivity.class);
		// Each entry is {width, height, the ratio button expected to be preselected}.
		int[][] shapes = { { 600, 400, R.id.ratio43 }, { 400, 380, R.id.ratio11 }, { 300, 400, R.id.ratio34 } };
		for (int[] sh : shapes) {
			// putExtra replaces the path on the shared request each time, so later screens built
			// from req use the last photo.
			CropActivity c = cropScreen(req.putExtra("photo_path", photo(sh[0], sh[1])));
			for (int id : new int[] { R.id.ratio43, R.id.ratio11, R.id.ratio34 })
				assertEquals(id == sh[2], c.findViewById(id).isSelected());
		}
		CropActivity c = cropScreen(req.putExtra("photo_path", photo(600, 400)));
		click(c.findViewById(R.id.ratio34)); // the frame fills the view's height; the photo covers it
		Bitmap out = cropped(c);
		assertEquals(300, out.getWidth());
		assertEquals(400, out.getHeight());
		// As with 1:1, the crop starts at the photo's left edge, so output (299, 399) is photo
		// pixel (299, 399).
		near(px(299, 399, 600, 400), out.getPixel(299, 399), 2);

		CropActivity turned = cropScreen(req);
		click(turned.findViewById(R.id.rotate)); // a quarter turn clockwise: 400 x 600
		CropView view = find(turned.findViewById(R.id.croplayout), CropView.class);
		assertTrue(waitFor(() -> view.getZoomBitmapWidth() == 400));
		click(turned.findViewById(R.id.ratio43));
		out = cropped(turned);
		assertEquals(400, out.getWidth());
		assertEquals(300, out.getHeight());
		for (int[] p : new int[][] { { 0, 0 }, { 399, 0 }, { 100, 299 } })
			near(px(p[1], 399 - p[0], 600, 400), out.getPixel(p[0], p[1]), 2);
	}

	/** The phone's camera: Robolectric's, with a back and a front camera, whose shot is a red JPEG. */
	@Implements(Camera.class)
	public static class RedShotCamera extends ShadowCamera {
		@RealObject
		Camera real;

		/**
		 * Calls only the JPEG callback, passing the real Camera object; the shutter and raw
		 * callbacks are not called.
		 */
		@Implementation
		protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw,
				Camera.PictureCallback jpeg) {
			Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			b.eraseColor(Color.RED);
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			b.compress(Bitmap.CompressFormat.JPEG, 95, o);
			jpeg.onPictureTaken(o.toByteArray(), real);
		}
	}

	static int iconOf(View v) {
		// The drawable resource the ImageView's current image was created from; the view must be
		// an ImageView.
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	@Test
	@Config(shadows = RedShotCamera.class)
	public void cameraShootsSavesToTheGalleryAndReturnsTheShot() throws Exception {
		// mountGallery comes from AppTest; its rows record the media-store inserts.
		Gallery gallery = mountGallery();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// Facing 0 is a back camera mounted at 90 degrees; facing 1 is a front camera mounted at
		// 270 degrees.
		for (int facing = 0; facing < 2; facing++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facing;
			info.orientation = facing == 0 ? 90 : 270;
			ShadowCamera.addCameraInfo(facing, info);
		}
		open();
		click(frag.tipCameraView);
		Intent req = leave();
		CameraActivity cam = Robolectric.buildActivity(CameraActivity.class, req).setup().get();
		SurfaceView preview = find(cam.findViewById(R.id.cameralayout), SurfaceView.class);
		// The surface callbacks are called by hand with the preview's size so the camera screen
		// goes through its surface setup.
		for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(preview.getHolder());
			cb.surfaceChanged(preview.getHolder(), 0, preview.getWidth(), preview.getHeight());
		}
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		View flash = cam.findViewById(R.id.flashBtn), flip = cam.findViewById(R.id.flipBtn);
		assertEquals(View.VISIBLE, flip.getVisibility());
		int[] cycle = { R.drawable.camera_flash_off, R.drawable.camera_flash_on, R.drawable.camera_flash_auto };
		for (int icon : cycle) { // from the camera's auto: off, on, auto
			click(flash);
			assertEquals(icon, iconOf(flash));
		}
		click(flip);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// After the flip to camera 1, the flash button is hidden; flipping back shows it again.
		assertEquals(View.GONE, flash.getVisibility()); // the front camera has no flash
		click(flip);
		assertEquals(View.VISIBLE, flash.getVisibility());

		click(cam.findViewById(R.id.trigger));
		assertTrue(waitFor(cam::isFinishing));
		String shot = shadowOf(cam).getResultIntent().getStringExtra("pic_result");
		assertEquals(AgaoConfig.outFileDir(cam).getPath(), new File(shot).getParent());
		// The shot is registered in the media store as the first row.
		assertEquals(shot, gallery.rows.get(0).getAsString(Media.DATA));
		// JPEG compression shifts colours slightly, which is why the tolerance is 8.
		near(Color.RED, BitmapFactory.decodeFile(shot).getPixel(32, 24), 8);
		comeBack(req, shadowOf(cam).getResultCode(), shadowOf(cam).getResultIntent());
		assertEquals(shot, leave().getStringExtra("photo_path")); // on to the crop screen
	}

	/** A picture in the phone's media store (Robolectric's), as its scanner would describe it. */
	static String inGallery(String album, int color, long date) throws Exception {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues v = new ContentValues();
		// The date is part of the file name, so every call must use a different date.
		v.put(Media.DISPLAY_NAME, "img" + date + ".png");
		v.put(Media.MIME_TYPE, "image/png");
		v.put(Media.RELATIVE_PATH, "Pictures/" + album);
		Uri u = cr.insert(Media.EXTERNAL_CONTENT_URI, v);
		Bitmap b = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		OutputStream o = cr.openOutputStream(u);
		b.compress(Bitmap.CompressFormat.PNG, 100, o);
		o.close();
		String path;
		// DATA holds the file path the media store gave the new row; try-with-resources closes the
		// cursor.
		try (Cursor c = cr.query(u, null, null, null, null)) {
			c.moveToFirst();
			path = c.getString(c.getColumnIndexOrThrow(Media.DATA));
		}
		// The second update adds the size, date and album name; the file's size is only known
		// after it is written.
		v.clear();
		v.put(Media.SIZE, new File(path).length());
		v.put(Media.DATE_ADDED, date);
		v.put(Media.BUCKET_DISPLAY_NAME, album);
		cr.update(u, v, null, null);
		return path;
	}

	@Test
	public void pickerListsTheMediaStoreNewestFirstByAlbumAndReturnsTheTappedOne() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Dates 1000, 3000 and 2000 mean that newest first puts b, then c, then a.
		String a = inGallery("Trip", Color.RED, 1000), b = inGallery("Home", Color.GREEN, 3000), c = inGallery("Trip", Color.BLUE, 2000);
		open();
		click(ed.findViewById(R.id.title_right_iv0));
		Intent req = leave();
		ImageSelectorActivity sel = Robolectric.buildActivity(ImageSelectorActivity.class, req).setup().get();
		GridView grid = sel.findViewById(R.id.photo_grid);
		// Cell 0 is the camera cell, so the photos are items 1 to 3.
		assertTrue(waitFor(() -> grid.getAdapter().getCount() == 4)); // the camera cell, then the photos
		ArrayList<String> shown = new ArrayList<>();
		for (int i = 1; i < 4; i++)
			shown.add(((PhotoModel) grid.getAdapter().getItem(i)).getPath());
		assertEquals(Arrays.asList(b, c, a), shown);

		click(sel.findViewById(R.id.album_btn));
		ListPopupWindow albums = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
		ListAdapter la = albums.getListView().getAdapter();
		// The first entry is all photos; the order of the two albums is not fixed, so Trip is
		// found by name.
		assertEquals(3, la.getCount()); // all, and the two albums
		int trip = ((AlbumModel) la.getItem(1)).getName().equals("Trip") ? 1 : 2;
		albums.performItemClick(trip);
		assertEquals("Trip", ((TextView) sel.findViewById(R.id.album_btn)).getText().toString());
		idle(100);
		shown.clear();
		int at = -1;
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			PhotoModel m = (PhotoModel) grid.getAdapter().getItem(i);
			// Items that are null are skipped; ArrayList.add always returns true, so at records
			// the index of a.
			if (m != null && shown.add(m.getPath()) && m.getPath().equals(a))
				at = i;
		}
		assertEquals(Arrays.asList(c, a), shown);
		grid.performItemClick(grid.getChildAt(at), at, at);
		assertTrue(sel.isFinishing());
		assertEquals("[" + a + "]", shadowOf(sel).getResultIntent().getStringArrayListExtra("select_result").toString());
		comeBack(req, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
		assertEquals(a, leave().getStringExtra("photo_path"));

		// The camera cell shoots, and the shot is the pick.
		sel = Robolectric.buildActivity(ImageSelectorActivity.class, req).setup().get();
		GridView grid2 = sel.findViewById(R.id.photo_grid);
		// Waits for laid-out children, since performItemClick needs the camera cell's view.
		assertTrue(waitFor(() -> grid2.getChildCount() == 4));
		grid2.performItemClick(grid2.getChildAt(0), 0, 0);
		Intent cam = nextStarted(sel);
		assertEquals(CameraActivity.class.getName(), cam.getComponent().getClassName());
		// A camera result passes the shot straight back as the only selection.
		shadowOf(sel).receiveResult(cam, Activity.RESULT_OK, new Intent().putExtra("pic_result", b));
		assertEquals("[" + b + "]", shadowOf(sel).getResultIntent().getStringArrayListExtra("select_result").toString());
	}

	@Test
	public void pickerWithoutItsCameraCellPicksPhotosUpToTheLimit() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		inGallery("Trip", Color.RED, 1000);
		String b = inGallery("Trip", Color.GREEN, 2000), c = inGallery("Trip", Color.BLUE, 3000);
		ImageSelectorActivity sel = Robolectric.buildActivity(ImageSelectorActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				ImageSelectorActivity.class).putExtra("max_select_count", 2).putExtra("show_camera", false)).setup().get();
		GridView grid = sel.findViewById(R.id.photo_grid);
		assertTrue(waitFor(() -> grid.getAdapter().getCount() == 3));
		// A limit of 2 ignores the third tap, and no screen is started.
		for (int i = 0; i < 3; i++) // the third is one over the limit
			grid.performItemClick(null, i, i);
		assertNull(shadowOf(sel).getNextStartedActivity());
		click(sel.findViewById(R.id.title_right_tv));
		// The confirm button returns the picks in grid order, newest first: c (3000), then b
		// (2000).
		assertEquals(Arrays.asList(c, b), shadowOf(sel).getResultIntent().getStringArrayListExtra("select_result"));
	}

	@Test
	public void pickerKeepsItsPhotosOnRotationAndFollowsTheMediaStore() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		inGallery("Home", Color.GREEN, 3000);
		String a = inGallery("Trip", Color.RED, 1000);
		open();
		click(ed.findViewById(R.id.title_right_iv0));
		ActivityController<ImageSelectorActivity> sc = Robolectric.buildActivity(ImageSelectorActivity.class, leave()).setup();
		GridView grid = sc.get().findViewById(R.id.photo_grid);
		assertTrue(waitFor(() -> grid.getAdapter().getCount() == 3));
		// recreate rebuilds the activity as a rotation would, and the grid must fill again.
		ImageSelectorActivity sel = sc.recreate().get(); // turned: the loader hands the same cursor again
		GridView turned = sel.findViewById(R.id.photo_grid);
		assertTrue(waitFor(() -> turned.getAdapter().getCount() == 3));

		String n = inGallery("Trip", Color.BLUE, 5000); // a new photo, as the scanner reports it
		// The change notice makes the picker reload, so the grid grows to four cells, the camera
		// cell included.
		RuntimeEnvironment.getApplication().getContentResolver().notifyChange(Media.EXTERNAL_CONTENT_URI, null);
		assertTrue(waitFor(() -> turned.getAdapter().getCount() == 4));
		click(sel.findViewById(R.id.album_btn));
		ListPopupWindow albums = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
		ListAdapter la = albums.getListView().getAdapter();
		int trip = ((AlbumModel) la.getItem(1)).getName().equals("Trip") ? 1 : 2;
		albums.performItemClick(trip);
		idle(100);
		// An album view has no camera cell: item 0 is the new photo n and item 1 is a.
		assertEquals(2, turned.getAdapter().getCount()); // the album's photos, no camera cell
		assertEquals(a, ((PhotoModel) turned.getAdapter().getItem(1)).getPath());
		turned.performItemClick(null, 0, 0);
		assertEquals("[" + n + "]", shadowOf(sel).getResultIntent().getStringArrayListExtra("select_result").toString());
	}
}
