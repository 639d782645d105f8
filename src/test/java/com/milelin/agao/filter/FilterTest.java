/*
 * Opens the filter screen the way the DIY editor's "next" does, with a 300 by 300 picture whose
 * left half is RED and right half BLUE. Before each test the setup mounts a gallery provider,
 * launches the main screen and waits for the assets to be extracted. The helpers apply borders
 * from the server's list through its download dialog, read back the border drawn over the picture
 * and drag the picture with synthetic touches. They find where red turns to blue on one row of a
 * drawing, and confirm the save dialog to get the share intent. The tests use that boundary,
 * together with the border bitmap and the gallery rows, to check panning, removing a border and
 * what the saved file holds.
 */
package com.milelin.agao.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meetme.android.horizontallistview.HorizontalListView;
import com.milelin.agao.AgaoConfig;
import com.milelin.agao.AgaoHelper;
import com.milelin.agao.AppTest;
import com.milelin.agao.FaceTest;
import com.milelin.agao.ImgEditResAdapter;
import com.milelin.agao.MainActivity;
import com.milelin.agao.NewShareActivity;
import com.milelin.agao.R;
import com.milelin.agao.SucaiActivity;
import com.milelin.agao.beans.Sucai;
import com.milelin.agao.views.ZoomImageView;
import com.milelin.base.BitmapUtil;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Filter screen (FilterActivity), opened as the DIY editor's "next" opens it, with a picture made for
 * the run: left half red, right half blue.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterTest extends AppTest {

	/**
	 * Both colours are opaque and are compared pixel for pixel, so boundary() only counts an exact
	 * BLUE, which a lossless save keeps.
	 */
	static final int RED = Color.rgb(200, 30, 30), BLUE = Color.rgb(30, 30, 200);

	/**
	 * The gallery records what the app inserts into the media store, and the save tests read its
	 * rows.
	 */
	Gallery gallery;
	MainActivity main;

	@Before
	public void phone() throws Exception {
		gallery = mountGallery();
		main = launch();
		// Setup waits until the assets are extracted, before any test opens the filter screen.
		assertTrue(waitFor(() -> AgaoHelper.isAssetsResourceExtracted(main)));
	}

	/** What ImageEditActivity's "next" does: the picture saved as middle/editing.png.sc, then FilterActivity with it and the ratio. */
	FilterActivity open() {
		Bitmap pic = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		pic.eraseColor(RED);
		// setPixels writes 150 columns starting at x = 150 for all 300 rows with a stride of 150;
		// that needs 150 * 300 = 45000 values and turns x = 150 to 299 blue.
		pic.setPixels(fill(150 * 300, BLUE), 0, 150, 150, 0, 150, 300);
		File f = AgaoConfig.getEdtingFile(main);
		assertTrue(BitmapUtil.saveBitmap(pic, f.getPath()));
		Intent i = new Intent(main, FilterActivity.class).putExtra("IntentParam_BitmapPath", f.getPath())
				.putExtra("IntentParam_RatioType", "1.1");
		FilterActivity fa = Robolectric.buildActivity(FilterActivity.class, i).setup().get();
		// the first-run borders, after the download and remove tiles
		assertTrue(waitFor(() -> borders(fa).getCount() == 4));
		return fa;
	}

	static int[] fill(int n, int c) {
		int[] a = new int[n];
		Arrays.fill(a, c);
		return a;
	}

	static ImgEditResAdapter borders(FilterActivity fa) {
		return (ImgEditResAdapter) ((HorizontalListView) fa.findViewById(R.id.filter_border_res_list)).getAdapter();
	}

	static void tapBorder(FilterActivity fa, int pos) {
		((HorizontalListView) fa.findViewById(R.id.filter_border_res_list)).performItemClick(null, pos, pos);
		idle(100);
	}

	/** Recommended borders from the server, the first downloaded through its dialog and put over the picture. */
	static Sucai downloadAndApplyFirstBorder(FilterActivity fa) {
		((HorizontalListView) fa.findViewById(R.id.filter_bordersubcatlistview)).performItemClick(null, 0, 0);
		ImgEditResAdapter list = borders(fa);
		assertTrue(waitFor(() -> list.getCount() == 4 && list.resList.get(2).needDownload()));
		Sucai border = list.resList.get(2);
		tapBorder(fa, 2);
		// This is the download dialog fragment, looked up by the tag it is shown under.
		DialogFragment dlg = (DialogFragment) fa.getFragmentManager().findFragmentByTag("");
		click(dlg.getDialog().findViewById(R.id.down_dlg_down_bt));
		Dialog downloading = ShadowDialog.getLatestDialog();
		// The progress dialog closes when the download ends. Only then is the border local, and
		// the second tap puts it over the picture.
		assertTrue(waitFor(() -> !downloading.isShowing()));
		assertFalse(border.needDownload());
		tapBorder(fa, 2);
		assertTrue(waitFor(() -> border(fa) != null));
		// idle(100) lets the layout follow the border's ratio before the caller measures it.
		idle(100);
		return border;
	}

	/** The border drawn over the picture, if any. */
	static Bitmap border(FilterActivity fa) {
		// A null drawable means no border is applied; callers wait on it turning non-null.
		BitmapDrawable d = (BitmapDrawable) fa.borderView.getDrawable();
		return d == null ? null : d.getBitmap();
	}

	static void drag(View v, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		// The gesture goes down at (50, 50), moves by dx and dy 10 ms later and lifts there 10 ms
		// after that. The view sees a plain one-finger drag.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50 + dx, 50 + dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50 + dx, 50 + dy, 0));
	}

	/** Where the picture turns from red to blue along the middle row of what v shows (-1: no blue). */
	static int boundary(View v) {
		// The view is drawn into a bitmap of its own size, and its middle row is searched.
		Bitmap shot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(shot));
		return boundary(shot, v.getHeight() / 2);
	}

	static int boundary(Bitmap b, int y) {
		// The search returns the first x whose pixel is exactly BLUE. For the 300-wide picture
		// saved unscaled, that is 150; with no blue on the row it is -1.
		for (int x = 0; x < b.getWidth(); x++)
			if (b.getPixel(x, y) == BLUE)
				return x;
		return -1;
	}

	/** "保存/分享", confirmed: the share screen asked for. */
	static Intent save(FilterActivity fa) {
		click(fa.titleFrag.titleRightTextView);
		// Confirming the dialog saves the picture, and the next started intent must be for
		// NewShareActivity.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.mconfirm_dlg_confirm_bt));
		Intent share = nextStarted(fa);
		assertEquals(NewShareActivity.class.getName(), share.getComponent().getClassName());
		return share;
	}

	@Test
	public void filterTabShowsTheTwentyFourFilters() {
		FilterActivity fa = open();
		HorizontalListView strip = (HorizontalListView) fa.findViewById(R.id.filter_listview);
		// The filter strip stays hidden until its indicator is tapped, and then the border layout
		// is hidden.
		assertEquals(View.GONE, strip.getVisibility());
		click(fa.findViewById(R.id.filter_filter_indicator));
		assertEquals(View.VISIBLE, strip.getVisibility());
		assertEquals(View.GONE, fa.findViewById(R.id.filter_border_layout).getVisibility());
		idle(100);
		assertEquals(24, strip.getAdapter().getCount());
		TextView first = strip.getChildAt(0).findViewById(R.id.filter_name);
		assertEquals("原图", first.getText().toString());
		assertTrue(first.isSelected());
		// The strip holds 24 filters. The first, the original picture, is selected, and the last,
		// at index 23, is TONE_CURVE.
		assertEquals(GPUImageFilterTools.FilterType.TONE_CURVE, ((FilterEffect) strip.getAdapter().getItem(23)).getType());
		click(fa.findViewById(R.id.filter_border_indicator));
		assertEquals(View.VISIBLE, fa.findViewById(R.id.filter_border_layout).getVisibility());
	}

	@Test
	public void bordersFromTheLoaderGoOverThePictureAndItPans() throws Exception {
		FilterActivity fa = open();
		View container = fa.filterImageContainer;
		// The 1.1 ratio gives a square container.
		assertEquals(container.getWidth(), container.getHeight());
		Sucai border = downloadAndApplyFirstBorder(fa);
		assertEquals(120, border(fa).getWidth());
		assertEquals("3.4", border.ratiostr);
		// A border of ratio "3.4" turns the container to width 3 to height 4, within 4 px. For a
		// width of 300 and a height of 400, both sides come to 1200.
		assertEquals(3 * container.getHeight(), 4 * container.getWidth(), 4);
		ZoomImageView picture = find(container, ZoomImageView.class);
		int edge = boundary(picture);
		drag(picture, 20, 10);
		// With a border on, a 20 px drag to the right moves the red-blue edge by exactly 20 px.
		assertEquals(edge + 20, boundary(picture));

		// remove tile: picture alone in its own ratio again
		tapBorder(fa, 1);
		idle(100);
		assertNull(border(fa));
		assertEquals(container.getWidth(), container.getHeight());
		edge = boundary(picture);
		drag(picture, 20, 10);
		// Without a border the picture does not pan, so the same drag leaves the edge where it
		// was.
		assertEquals(edge, boundary(picture));

		// download tile: the library, whose result puts its border on
		tapBorder(fa, 0);
		// The download tile starts the material library for a result.
		Intent lib = shadowOf(fa).getNextStartedActivityForResult().intent;
		assertEquals(SucaiActivity.class.getName(), lib.getComponent().getClassName());
		Intent result = new Intent();
		Sucai picked = new Sucai("");
		picked.localpath = border.localpath;
		picked.sucaitype = "border";
		// The result carries a Sucai with the downloaded border's local path and type "border",
		// which is enough for the screen to put it back on.
		picked.settoIntent(result);
		shadowOf(fa).receiveResult(lib, Activity.RESULT_OK, result);
		assertTrue(waitFor(() -> border(fa) != null));
	}

	@Test
	public void saveConfirmsWritesPictureWithBorderToGalleryAndOpensShare() throws Exception {
		FilterActivity fa = open();
		downloadAndApplyFirstBorder(fa);
		ZoomImageView picture = find(fa.filterImageContainer, ZoomImageView.class);
		drag(picture, 20, 10);
		int edge = boundary(picture), viewWidth = picture.getWidth();
		// The border is copied before saving, because the screen finishes during the save.
		Bitmap frame = border(fa).copy(Bitmap.Config.ARGB_8888, false);

		Intent next = save(fa);
		String path = next.getStringExtra(NewShareActivity.IntentParam_NewShareFile);
		assertTrue(fa.isFinishing());
		assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
		File file = new File(path);
		assertEquals(AgaoConfig.outFileDir(fa), file.getParentFile());
		// The first gallery row holds the saved file's path, in the app's output directory.
		assertEquals(path, gallery.rows.get(0).getAsString(MediaStore.Images.Media.DATA));
		Bitmap out = BitmapFactory.decodeFile(path);
		// The saved picture takes the border's size, not the view's.
		assertEquals(frame.getWidth(), out.getWidth());
		assertEquals(frame.getHeight(), out.getHeight());
		// the border's opaque frame on top, the panned picture through its clear middle
		assertEquals(255, Color.alpha(frame.getPixel(0, 0)));
		assertEquals(frame.getPixel(0, 0), out.getPixel(0, 0));
		assertEquals(0, Color.alpha(frame.getPixel(60, 80)));
		// The edge in the file is the panned on-screen edge scaled by the file width over the view
		// width. For example, edge 170 in a view 300 wide gives 170 * 120 / 300 = 68 in a 120-wide
		// file, within 1.5 px.
		assertEquals(edge * out.getWidth() / (float) viewWidth, boundary(out, 80), 1.5f);

		NewShareActivity share = Robolectric.buildActivity(NewShareActivity.class, next).setup().get();
		ImageView shown = share.findViewById(R.id.newshare_imgview);
		assertTrue(waitFor(() -> shown.getDrawable() != null));
	}

	@Test
	public void saveWithoutBorderKeepsThePictureAndCancelKeepsTheScreen() {
		FilterActivity fa = open();
		click(fa.titleFrag.titleRightTextView);
		// Cancelling starts nothing, keeps the screen open and writes nothing to the gallery.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.mconfirm_dlg_cancel_bt));
		idle(200);
		assertNull(shadowOf(fa).getNextStartedActivity());
		assertFalse(fa.isFinishing());
		assertTrue(gallery.rows.isEmpty());

		Bitmap out = BitmapFactory.decodeFile(save(fa).getStringExtra(NewShareActivity.IntentParam_NewShareFile));
		assertEquals(300, out.getWidth());
		assertEquals(300, out.getHeight());
		assertEquals(RED, out.getPixel(0, 0));
		// With no border the file keeps the 300 by 300 picture unpanned, so blue begins at x = 150
		// even on the last row, y = 299.
		assertEquals(150, boundary(out, 299));
	}

	@Test
	public void saveRefusedByTheGalleryStaysAndSaysSo() {
		// FullGallery is registered under the "media" authority before the screen opens, so the
		// gallery rejects the save. The screen then stays open with the out-of-space toast.
		Robolectric.setupContentProvider(FaceTest.FullGallery.class, "media");
		FilterActivity fa = open();
		click(fa.titleFrag.titleRightTextView);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.mconfirm_dlg_confirm_bt));
		assertTrue(waitFor(() -> "内部错误,磁盘或内存空间不足，请重试".equals(ShadowToast.getTextOfLatestToast())));
		assertNull(shadowOf(fa).getNextStartedActivity());
		assertFalse(fa.isFinishing());
	}
}
