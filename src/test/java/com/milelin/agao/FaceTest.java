package com.milelin.agao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.milelin.agao.beans.Sucai;
import com.milelin.agao.fragments.TabbarFrag;
import com.milelin.agao.fragments.TitleFrag;
import com.milelin.agao.imageselector.ImageSelectorActivity;
import com.milelin.agao.onetap.OnetapEditActivity;
import com.milelin.agao.views.FaceView;
import com.milelin.agao.views.PullToRefreshHeaderAndFooterGridView;
import com.milelin.base.BitmapUtil;
import com.milelin.base.dialog.ShapePreviewDlg;
import com.milelin.base.views.ASeekBar;
import com.milelin.base.views.StickerItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Face cut, face edit, dress-up, one tap and head manager, each from where the app starts it, with
 * a photo made for the run; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceTest extends AppTest {

	/** The last frame each screen showed. */
	final Map<Activity, Bitmap> frames = new HashMap<>();

	/**
	 * The phone these screens expect: a memory card with the gallery folder, a gallery that takes
	 * pictures by path, and a display. Robolectric lays windows out but draws no frames, while
	 * these screens work out their geometry in onDraw; so each window is drawn before each frame.
	 */
	@Before
	public void phone() {
		mountGallery();
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle b) {
				View root = a.getWindow().getDecorView();
				root.getViewTreeObserver().addOnPreDrawListener(() -> {
					if (root.getWidth() > 0 && root.getHeight() > 0) {
						Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
						root.draw(new Canvas(frame));
						frames.put(a, frame);
					}
					return true;
				});
			}
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) {}
		});
	}

	/** Taps save on a screen that then opens sharing, and returns the file it hands to the share screen. */
	static File savedAndShared(Activity screen, View save) {
		click(save);
		Intent share = nextStarted(screen);
		assertEquals(NewShareActivity.class.getName(), share.getComponent().getClassName());
		return new File(share.getStringExtra("IntentParam_ShareFile"));
	}

	/** A photo whose colour tells where a pixel came from: red grows to the right, green downwards. */
	static String photo() {
		int w = 400, h = 500;
		int[] px = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				px[y * w + x] = Color.rgb(x * 255 / w, y * 255 / h, 200);
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		BitmapUtil.saveBitmap(Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888), f.getAbsolutePath());
		return f.getAbsolutePath();
	}

	/** Hands the photo back to a screen that asked ImageSelectorActivity for one, as the picker does. */
	static void pickPhoto(Activity a) {
		Intent req = nextStarted(a);
		assertEquals(ImageSelectorActivity.class.getName(), req.getComponent().getClassName());
		assertEquals(1, req.getIntExtra("max_select_count", 0));
		ArrayList<String> l = new ArrayList<>();
		l.add(photo());
		shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", l));
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent i) throws ClassNotFoundException {
		return Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
	}

	static TitleFrag title(Activity a) {
		return (TitleFrag) a.getFragmentManager().findFragmentById(R.id.title_frag);
	}

	static Bitmap asset(String name) {
		return BitmapUtil.getImageFromAssetsFile(RuntimeEnvironment.getApplication(), name);
	}

	static void touch(View v, long down, int action, float[] xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** One finger from (x0, y0) to (x1, y1); a tap when they are the same. */
	static void drag(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		touch(v, t, MotionEvent.ACTION_DOWN, new float[] { x0, y0 });
		for (int i = 1; i <= 4 && (x0 != x1 || y0 != y1); i++)
			touch(v, t, MotionEvent.ACTION_MOVE, new float[] { x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4 });
		touch(v, t, MotionEvent.ACTION_UP, new float[] { x1, y1 });
		idle(50);
	}

	/** Two fingers on a level line about (cx, cy), from d0 apart to d1 apart. */
	static void pinch(View v, float cx, float cy, float d0, float d1) {
		long t = SystemClock.uptimeMillis();
		touch(v, t, MotionEvent.ACTION_DOWN, new float[] { cx - d0 / 2, cy });
		touch(v, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[] { cx - d0 / 2, cy, cx + d0 / 2, cy });
		for (int i = 1; i <= 4; i++) {
			float d = d0 + (d1 - d0) * i / 4;
			touch(v, t, MotionEvent.ACTION_MOVE, new float[] { cx - d / 2, cy, cx + d / 2, cy });
		}
		touch(v, t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[] { cx - d1 / 2, cy, cx + d1 / 2, cy });
		touch(v, t, MotionEvent.ACTION_UP, new float[] { cx - d1 / 2, cy });
		idle(50);
	}

	/** Drags the bar's knob by dx pixels. */
	static void slide(ASeekBar bar, float dx) {
		int h = bar.getHeight(), min = h / 2 - 2, max = bar.getWidth() - h / 2 + 2;
		float x = min + (max - min) * (bar.getCurValue() - bar.getMinValue()) / (bar.getMaxValue() - bar.getMinValue());
		drag(bar, x, h / 2f, x + dx, h / 2f);
	}

	static boolean near(int c1, int c2, int tol) {
		return Math.abs(Color.alpha(c1) - Color.alpha(c2)) <= tol && Math.abs(Color.red(c1) - Color.red(c2)) <= tol
				&& Math.abs(Color.green(c1) - Color.green(c2)) <= tol && Math.abs(Color.blue(c1) - Color.blue(c2)) <= tol;
	}

	static int brighter(int c, int d) {
		return Color.argb(Color.alpha(c), Math.min(255, Color.red(c) + d), Math.min(255, Color.green(c) + d), Math.min(255, Color.blue(c) + d));
	}

	/** c through the colour matrix cm. */
	static int filter(ColorMatrix cm, int c) {
		float[] m = cm.getArray();
		int[] in = { Color.red(c), Color.green(c), Color.blue(c), Color.alpha(c) }, out = new int[4];
		for (int r = 0; r < 4; r++)
			out[r] = Math.max(0, Math.min(255, Math.round(m[5 * r] * in[0] + m[5 * r + 1] * in[1] + m[5 * r + 2] * in[2] + m[5 * r + 3] * in[3] + m[5 * r + 4])));
		return Color.argb(out[3], out[0], out[1], out[2]);
	}

	/** The point of an item's picture under view point (x, y). */
	static float[] inItem(StickerItem item, float x, float y) {
		Matrix inv = new Matrix();
		item.matrix.invert(inv);
		float[] p = { x, y };
		inv.mapPoints(p);
		return p;
	}

	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Checks a cut against the last frame of the screen that showed the photo under the shape:
	 * where the mask (its red, or without one the shape's alpha) is full the cut holds what the
	 * screen showed, where empty nothing, and in between that share of it.
	 */
	void assertCut(Activity a, FaceView fv, Bitmap shape, Bitmap cut, Bitmap mask) {
		float s = fv.getShapeScale();
		assertEquals((int) (shape.getWidth() * s), cut.getWidth());
		assertEquals((int) (shape.getHeight() * s), cut.getHeight());
		Bitmap m = Bitmap.createScaledBitmap(mask != null ? mask : shape, cut.getWidth(), cut.getHeight(), true);
		Bitmap screen = frames.get(a);
		int[] at = new int[2];
		fv.getLocationInWindow(at);
		int ox = at[0] + (int) ((fv.getWidth() - shape.getWidth() * s) / 2), oy = at[1] + (int) ((fv.getHeight() - shape.getHeight() * s) / 2);
		int inside = 0, outside = 0, edge = 0;
		for (int y = 2; y < cut.getHeight() - 2; y += 3)
			for (int x = 2; x < cut.getWidth() - 2; x += 3) {
				int v = mask != null ? Color.red(m.getPixel(x, y)) : Color.alpha(m.getPixel(x, y)), c = cut.getPixel(x, y);
				boolean open = true, clear = true;
				for (int d = -2; d <= 2; d++)
					for (int n : new int[] { shape.getPixel((int) ((x + d) / s), (int) (y / s)), shape.getPixel((int) (x / s), (int) ((y + d) / s)) }) {
						open &= Color.alpha(n) == 255;
						clear &= Color.alpha(n) == 0;
					}
				if (v == 255 && open) {
					assertTrue(x + "," + y, near(screen.getPixel(ox + x, oy + y), c, 4));
					inside++;
				} else if (v == 0 && (mask != null || clear)) {
					assertEquals(0, Color.alpha(c));
					outside++;
				} else if (mask != null) {
					assertEquals(v, Color.alpha(c), 1);
					edge++;
				}
			}
		assertTrue(inside + " " + outside + " " + edge, inside > 200 && outside > 30 && (mask == null || edge > 20));
	}

	/** From the face cut screen: picks the photo with the title's camera, then "next". */
	static Intent cutFace(AbsFaceActivity face) {
		TitleFrag title = title(face);
		click(title.titleRightImageView);
		pickPhoto(face);
		assertTrue(waitFor(() -> "下一步".contentEquals(title.titleRightTextView.getText())));
		click(title.titleRightTextView);
		return nextStarted(face);
	}

	@Test
	public void faceCutFromHome() throws Exception {
		MainActivity main = launch();
		click(main.findViewById(R.id.midactionview4));
		FaceActivity face = startNext(main);
		click(face.findViewById(R.id.faceshapesel_man));
		LinearLayout shapes = face.findViewById(R.id.faceshape_sel_layout);
		click(shapes.getChildAt(2).findViewById(R.id.faceshape_item_img));
		FaceView fv = face.faceEditFrag.faceView;
		idle(50);
		// Before a photo is chosen, tapping the shape opens the picker.
		drag(fv, fv.getWidth() / 2, fv.getHeight() / 2, fv.getWidth() / 2, fv.getHeight() / 2);
		pickPhoto(face);
		TitleFrag title = title(face);
		assertTrue(waitFor(() -> "下一步".contentEquals(title.titleRightTextView.getText())));
		assertTrue(waitFor(() -> "未检测到人脸，请手动调整".equals(ShadowToast.getTextOfLatestToast())));

		// The photo moves and zooms under the shape: a pinch to 1.5 times shrinks the colour step
		// between two points on screen by as much.
		int[] at = new int[2];
		fv.getLocationInWindow(at);
		int cx = at[0] + fv.getWidth() / 2, cy = at[1] + fv.getHeight() / 2;
		int step0 = Color.red(frames.get(face).getPixel(cx + 20, cy)) - Color.red(frames.get(face).getPixel(cx - 20, cy));
		drag(fv, 100, 100, 130, 90);
		pinch(fv, fv.getWidth() / 2, fv.getHeight() / 2, 60, 90);
		Bitmap screen = frames.get(face);
		int step1 = Color.red(screen.getPixel(cx + 20, cy)) - Color.red(screen.getPixel(cx - 20, cy));
		assertEquals(1.5f, step0 / (float) step1, 0.2f);

		click(title.titleRightTextView);
		Intent next = nextStarted(face);
		assertEquals(FaceEditActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("IntentParams_Gender", -1));
		float s = fv.getShapeScale();
		assertEquals(s, next.getFloatExtra("IntentParam_ShapeScale", 0), 0);
		String path = next.getStringExtra("IntentParam_BitmapPath");
		assertEquals(AgaoConfig.getEdtingFile(face).getAbsolutePath(), path);

		// The cut is the man's third shape, softened by its mask.
		assertCut(face, fv, asset("boyheads/boydraw3.png"), BitmapFactory.decodeFile(path), asset("boyheads/boydraw3_mask.png"));
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "w320dp-h568dp")
	public void faceCutWhereTheShapeShowsAtItsOwnSize() throws Exception {
		// On this screen the shape is drawn at scale 1, so the cut has the mask's own size.
		MainActivity main = launch();
		click(main.findViewById(R.id.midactionview4));
		FaceActivity face = startNext(main);
		Intent next = cutFace(face);
		assertEquals(FaceEditActivity.class.getName(), next.getComponent().getClassName());
		FaceView fv = face.faceEditFrag.faceView;
		assertEquals(1, fv.getShapeScale(), 0);
		assertCut(face, fv, asset("girlheads/girldraw1.png"), BitmapFactory.decodeFile(next.getStringExtra("IntentParam_BitmapPath")),
				asset("girlheads/girldraw1_mask.png"));
	}

	@Test
	public void faceEditHairDecorationColoursAndNext() throws Exception {
		MainActivity main = launch();
		click(main.findViewById(R.id.midactionview4));
		FaceEditActivity edit = open(cutFace(startNext(main)));
		com.milelin.base.views.FaceStickerView stickers = edit.faceEditFrag.getFaceStickerView();
		// The woman's default hair sits on the head, and the hair list shows the local hairs.
		assertTrue(waitFor(() -> stickers.getFaceStitckerItem() != null));
		assertEquals(BitmapFactory.decodeResource(edit.getResources(), R.drawable.girlhair1_f90).getWidth(),
				stickers.getFaceStitckerItem().getShowBitmapWidth());
		com.meetme.android.horizontallistview.HorizontalListView mid = edit.findViewById(R.id.faceedit_miditemlistview);
		assertTrue(waitFor(() -> edit.toolbarFrag.getMidItemList() != null && edit.toolbarFrag.getMidItemList().size() > 1));
		Sucai hair = edit.toolbarFrag.getMidItemList().get(1);
		assertEquals("hair", hair.sucaitype);
		assertFalse(hair.needDownload());
		mid.performItemClick(null, 1, 0);
		Bitmap hairPng = BitmapFactory.decodeFile(hair.localpath);
		assertTrue(waitFor(() -> stickers.getFaceStitckerItem().getShowBitmapHeight() == hairPng.getHeight()));
		assertEquals(1, stickers.getStickerItemBank().size());

		// The arrows nudge the hair one pixel, and the size bar scales it.
		StickerItem item = stickers.getFaceStitckerItem();
		float[] v0 = new float[9], v1 = new float[9];
		item.matrix.getValues(v0);
		click(edit.findViewById(R.id.facepan_up));
		click(edit.findViewById(R.id.facepan_left));
		item.matrix.getValues(v1);
		assertEquals(v0[Matrix.MTRANS_Y] - 1, v1[Matrix.MTRANS_Y], 0.01);
		assertEquals(v0[Matrix.MTRANS_X] - 1, v1[Matrix.MTRANS_X], 0.01);
		ASeekBar bar = edit.findViewById(R.id.faceedit_seekbar);
		slide(bar, 40);
		item.matrix.getValues(v1);
		assertTrue(bar.getCurValue() > 1);
		assertEquals(v0[Matrix.MSCALE_X] * bar.getCurValue(), v1[Matrix.MSCALE_X], 0.001);

		// A decoration is a free sticker beside the hair.
		LinearLayout cats = edit.findViewById(R.id.faceedit_catlayout);
		click(cats.getChildAt(1));
		assertTrue(waitFor(() -> edit.toolbarFrag.getMidItemList().size() > 1 && "addition".equals(edit.toolbarFrag.getMidItemList().get(1).sucaitype)));
		mid.performItemClick(null, 1, 0);
		assertTrue(waitFor(() -> stickers.getStickerItemBank().size() == 2));

		// Light, saturation and temperature each change the head's colours.
		android.graphics.Paint paint = edit.faceEditFrag.faceHeadView.getFacePaint();
		ColorMatrix cm = new ColorMatrix();
		for (int tab : new int[] { R.id.lum, R.id.saturation, R.id.beautify }) {
			float[] was = cm.getArray().clone();
			click(edit.findViewById(tab));
			slide(bar, 30);
			((ColorMatrixColorFilter) paint.getColorFilter()).getColorMatrix(cm);
			assertFalse(java.util.Arrays.equals(was, cm.getArray()));
		}

		Bitmap cut = BitmapFactory.decodeFile(AgaoConfig.getEdtingFile(edit).getAbsolutePath());
		com.milelin.agao.views.FaceEditHeadView head = edit.faceEditFrag.faceHeadView;
		Point hmin = head.contentMinPoint(), hmax = head.contentMaxPoint();
		Point smin = stickers.contentMinPoint();
		click(title(edit).titleRightTextView);
		Intent next = nextStarted(edit);
		assertEquals(ImageEditActivity.class.getName(), next.getComponent().getClassName());
		File saved = new File(next.getStringExtra("IntentParam_BitmapPath"));
		assertEquals(AgaoConfig.headSaveDir(edit), saved.getParentFile());
		assertTrue(saved.getName().endsWith(".png.sc"));
		// The head holds the cut in those colours, below the hair.
		Bitmap out = BitmapFactory.decodeFile(saved.getAbsolutePath());
		int minx = Math.min(hmin.x, smin.x - 5), miny = Math.min(hmin.y, smin.y - 5);
		float k = (hmax.x - hmin.x) / (float) cut.getWidth();
		int x = cut.getWidth() / 2, y = cut.getHeight() * 4 / 5;
		assertTrue(near(filter(cm, cut.getPixel(x, y)), out.getPixel((int) (hmin.x - minx + x * k), (int) (hmin.y - miny + y * k)), 6));
	}

	/** Opens a picker from the main screen and takes its item at pos through the preview dialog. */
	static Intent pick(Activity picker, int pos) {
		PullToRefreshHeaderAndFooterGridView grid = picker.findViewById(R.id.sucaiselect_grid);
		assertTrue(waitFor(() -> innerAdapter(grid.getRefreshableView().getAdapter()).getCount() > pos));
		grid.getRefreshableView().performItemClick(null, pos, 0);
		idle(50);
		click(((ShapePreviewDlg) picker.getFragmentManager().findFragmentByTag("")).downloadbt);
		return nextStarted(picker);
	}

	/**
	 * Checks a saved composite against the template and head files. At each template point the
	 * head shows where its picture is opaque (and, unless it lies on top, the template clear), lit
	 * by lum; the template where the head is clear. Points under the items of over, and points
	 * within 8 pixels of an edge (a JPEG colour block), are left out.
	 */
	static void assertComposite(Bitmap out, File template, StickerItem head, float scale, int lum, boolean headOnTop, Iterable<StickerItem> over) {
		Bitmap tpl = BitmapFactory.decodeFile(template.getAbsolutePath());
		Bitmap hb = BitmapFactory.decodeFile(AgaoConfig.getEdtingFile(RuntimeEnvironment.getApplication()).getAbsolutePath());
		assertEquals(tpl.getWidth(), out.getWidth());
		int w = tpl.getWidth(), h = tpl.getHeight() - 30;
		Integer[] want = new Integer[w * h];
		boolean[] isHead = new boolean[w * h];
		points: for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				if (over != null)
					for (StickerItem o : over) {
						float[] q = inItem(o, x / scale, y / scale);
						Bitmap ob = o.getShowBitmap();
						if (q[0] >= 0 && q[1] >= 0 && q[0] < ob.getWidth() && q[1] < ob.getHeight() && Color.alpha(ob.getPixel((int) q[0], (int) q[1])) > 0)
							continue points;
					}
				float[] p = inItem(head, x / scale, y / scale);
				int hx = (int) p[0], hy = (int) p[1], t = tpl.getPixel(x, y);
				int hp = hx >= 0 && hy >= 0 && hx < hb.getWidth() && hy < hb.getHeight() ? hb.getPixel(hx, hy) : 0;
				if (Color.alpha(hp) == 255 && (headOnTop || Color.alpha(t) == 0)) {
					want[y * w + x] = brighter(hp, lum);
					isHead[y * w + x] = true;
				} else if (Color.alpha(hp) == 0 && Color.alpha(t) == 255)
					want[y * w + x] = t;
			}
		int photo = 0, templ = 0;
		for (int y = 8; y < h - 8; y += 2)
			points: for (int x = 8; x < w - 8; x += 2) {
				Integer c = want[y * w + x];
				for (int d = -8; d <= 8; d += 2)
					for (int n : new int[] { (y + d) * w + x, y * w + x + d })
						if (c == null || want[n] == null || isHead[n] != isHead[y * w + x] || !isHead[n] && !near(c, want[n], 8))
							continue points;
				assertTrue(x + "," + y + " " + Integer.toHexString(c) + " " + Integer.toHexString(out.getPixel(x, y)), near(c, out.getPixel(x, y), 12));
				if (isHead[y * w + x])
					photo++;
				else
					templ++;
			}
		assertTrue(photo + " " + templ, photo > 20 && templ > 500);
	}

	/** A picture saved for the gallery carries the app's mark at its bottom centre. */
	static void assertMarked(Bitmap out, File template) {
		Bitmap mark = asset("app_mark.png");
		int x = out.getWidth() / 2, y = out.getHeight() - 5 - mark.getHeight() / 2;
		int m = mark.getPixel(x - (out.getWidth() - mark.getWidth()) / 2, mark.getHeight() / 2);
		int t = BitmapFactory.decodeFile(template.getAbsolutePath()).getPixel(x, y), a = Color.alpha(m);
		assertTrue(a > 0);
		int want = Color.rgb((Color.red(m) * a + Color.red(t) * (255 - a)) / 255, (Color.green(m) * a + Color.green(t) * (255 - a)) / 255,
				(Color.blue(m) * a + Color.blue(t) * (255 - a)) / 255);
		assertTrue(near(want, out.getPixel(x, y), 12));
	}

	@Test
	public void faceEditBodyTemplateSavesToGalleryAndShares() throws Exception {
		MainActivity main = launch();
		click(main.findViewById(R.id.midactionview3));
		Intent face = pick(startNext(main), 3);
		assertEquals(FaceActivity.class.getName(), face.getComponent().getClassName());
		assertEquals("body", face.getStringExtra("IntentParam_FaceUsingType"));
		FaceEditActivity edit = open(cutFace(open(face)));
		com.milelin.agao.fragments.FaceEditFrag ef = edit.faceEditFrag;
		assertEquals("保存", title(edit).titleRightTextView.getText().toString());
		// The template is fetched, the head placed in its inner rect and the default hair on it.
		assertTrue(waitFor(() -> ef.getFaceStickerView().getFaceStitckerItem() != null));
		assertFalse(ef.usingsucai.isShapeOrBodyPerson());
		File template = new File(ef.usingsucai.localpath);
		assertTrue(template.exists());
		StickerItem head = (StickerItem) field(ef, "bottomStickerItem");
		float scale = BitmapFactory.decodeFile(template.getAbsolutePath()).getWidth() / (float) ef.borderView.getWidth();

		File saved = savedAndShared(edit, title(edit).titleRightTextView);
		assertEquals(AgaoConfig.outFileDir(edit), saved.getParentFile());
		assertTrue(saved.getName().endsWith(".jpg"));
		assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
		Bitmap out = BitmapFactory.decodeFile(saved.getAbsolutePath());
		assertComposite(out, template, head, scale, 0, true, ef.getFaceStickerView().getStickerItemBank().values());
		assertMarked(out, template);
	}

	@Test
	public void faceEditBodyTemplateThatFailsToDownloadStillTakesTheColours() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Sucai body = new Sucai("{\"id\":\"79\"}");
		body.sucaitype = "body";
		body.url = com.milelin.base.net.WsNetInterface.ApiHost + "/none/79.png";
		Intent i = new Intent(app, FaceEditActivity.class).putExtra("IntentParam_BitmapPath", photo());
		body.settoIntent(i);
		FaceEditActivity edit = open(i);
		assertTrue(waitFor(() -> "素材加载失败，请重试".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		// With no head placed, the light bar still moves the head view's colours.
		click(edit.findViewById(R.id.lum));
		slide(edit.findViewById(R.id.faceedit_seekbar), 30);
		assertNotNull(edit.faceEditFrag.faceHeadView.getFacePaint().getColorFilter());
	}

	@Test
	public void dressUpFromTabMovesTurnsAndTintsHeadBehindTemplateThenShares() throws Exception {
		MainActivity main = launch();
		TabbarFrag tabbar = (TabbarFrag) main.getFragmentManager().findFragmentById(R.id.tabbar_frag);
		click(tabbar.cellViews[4]);
		BianshenActivity face = open(pick(startNext(main), 3));
		assertNotNull(face.faceEditFrag.faceView.getFaceOverlayShape());
		Intent next = cutFace(face);
		assertEquals(Bianshen2Activity.class.getName(), next.getComponent().getClassName());
		Bianshen2Activity b2 = open(next);
		assertEquals("试衣", title(b2).titleTextView.getText().toString());
		assertTrue(waitFor(() -> b2.topStickerItem != null));
		File template = new File(b2.usingsucai.localpath);
		assertTrue(template.exists());
		assertFalse(b2.usingsucai.isShapeOrBodyPerson());

		// The head's centre sits on the inner rect's centre.
		float vs = b2.imageContainer.getWidth() / (float) b2.borderImageWidth;
		StickerItem head = b2.bottomStickerItem, proxy = b2.topStickerItem;
		float[] c = { head.getShowBitmapWidth() / 2f, head.getShowBitmapHeight() / 2f };
		head.matrix.mapPoints(c);
		android.graphics.PointF ic = b2.usingsucai.getInnerRectCenter(vs);
		assertEquals(ic.x, c[0], 1);
		assertEquals(ic.y, c[1], 1);

		// Dragging the proxy on top moves the head under the template; its corner handle turns
		// and stretches both.
		float[] h0 = new float[9], h1 = new float[9], p1 = new float[9];
		head.matrix.getValues(h0);
		drag(b2.topStickerView, c[0], c[1], c[0] + 8, c[1] + 6);
		head.matrix.getValues(h1);
		assertEquals(h0[Matrix.MTRANS_X] + 8, h1[Matrix.MTRANS_X], 0.5);
		assertEquals(h0[Matrix.MTRANS_Y] + 6, h1[Matrix.MTRANS_Y], 0.5);
		float[] box = { 0, 0, head.getShowBitmapWidth(), head.getShowBitmapHeight() };
		proxy.matrix.mapPoints(box);
		float hx = box[2] + StickerItem.Help_button_width / 2f, hy = box[3] + StickerItem.Help_button_width / 2f;
		drag(b2.topStickerView, hx, hy, hx - 10, hy + 30);
		head.matrix.getValues(h1);
		proxy.matrix.getValues(p1);
		for (int i = 0; i < 9; i++)
			assertEquals(p1[i], h1[i], 0.01);
		assertNotEquals(0, h1[Matrix.MSKEW_X], 0.01);

		ASeekBar lumBar = b2.findViewById(R.id.bianshen_lum_seekbar);
		slide(lumBar, 30);
		int lum = (int) lumBar.getCurValue() - 127;
		assertTrue(lum > 10);

		File saved = savedAndShared(b2, title(b2).titleRightTextView);
		assertEquals(AgaoConfig.outFileDir(b2), saved.getParentFile());
		Bitmap out = BitmapFactory.decodeFile(saved.getAbsolutePath());
		assertComposite(out, template, head, 1 / vs, lum, false, null);
		assertMarked(out, template);
	}

	@Test
	public void guzhuangPersonTemplateSavesHeadForDiy() throws Exception {
		MainActivity main = launch();
		TabbarFrag tabbar = (TabbarFrag) main.getFragmentManager().findFragmentById(R.id.tabbar_frag);
		click(tabbar.cellViews[3]);
		Intent bs = pick(startNext(main), 0);
		assertEquals("guzhuang", bs.getStringExtra("IntentParam_FaceUsingType"));
		Bianshen2Activity b2 = open(cutFace(open(bs)));
		assertEquals("古装", title(b2).titleTextView.getText().toString());
		assertTrue(waitFor(() -> b2.topStickerItem != null));
		assertTrue(b2.usingsucai.isShapeOrBodyPerson());
		click(title(b2).titleRightTextView);
		Intent diy = nextStarted(b2);
		assertEquals(ImageEditActivity.class.getName(), diy.getComponent().getClassName());
		File saved = new File(diy.getStringExtra("IntentParam_BitmapPath"));
		assertEquals(AgaoConfig.headSaveDir(b2), saved.getParentFile());
		assertComposite(BitmapFactory.decodeFile(saved.getAbsolutePath()), new File(b2.usingsucai.localpath), b2.bottomStickerItem,
				b2.borderImageWidth / (float) b2.imageContainer.getWidth(), 0, false, null);
	}

	static Sucai using(Activity one) {
		try {
			return (Sucai) field(one, "usingsucai");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void oneTapFromTabFitsRandomTemplateChangesBeautifiesSavesAndCounts() throws Exception {
		MainActivity main = launch();
		TabbarFrag tabbar = (TabbarFrag) main.getFragmentManager().findFragmentById(R.id.tabbar_frag);
		click(tabbar.cellViews[2]);
		Activity guide = startNext(main);
		click(guide.findViewById(R.id.onetap_guideimageview));
		BianshenActivity face = startNext(guide);
		assertNull(face.faceEditFrag.faceView.getFaceOverlayShape());
		com.milelin.agao.onetap.OnetapEditActivity one = open(cutFace(face));
		// The face is cut on the fixed shape, without the overlay.
		assertCut(face, face.faceEditFrag.faceView, asset("shape_face.png"), BitmapFactory.decodeFile(one.getIntent().getStringExtra("IntentParam_BitmapPath")), null);
		assertTrue(waitFor(() -> !one.bottomStickerView.isEmpty()));
		Sucai first = using(one);
		assertEquals("onekey", first.sucaitype);
		assertTrue(new File(first.localpath).exists());

		click(one.findViewById(R.id.onetap_edit_change));
		assertTrue(waitFor(() -> using(one) != first && one.borderView.getDrawable() != null
				&& one.borderView.getDrawable().getIntrinsicWidth() > 0 && one.bottomStickerView.getStickerItemBank().size() == 1));
		assertNotEquals(first.id, using(one).id);
		View panel = one.findViewById(R.id.facescale_layout);
		int shown = panel.getVisibility();
		click(one.findViewById(R.id.onetap_edit_beautify));
		assertNotEquals(shown, panel.getVisibility());
		if (panel.getVisibility() != View.VISIBLE)
			click(one.findViewById(R.id.onetap_edit_beautify));
		idle(50);
		ASeekBar lumBar = one.findViewById(R.id.bianshen_lum_seekbar);
		slide(lumBar, 30);
		int lum = (int) lumBar.getCurValue() - 127;
		assertTrue(lum > 10);

		Sucai used = using(one);
		StickerItem head = one.bottomStickerView.getStickerItemBank().values().iterator().next();
		int count = stubserver.StubApi.downloadCount(used.uuid);
		File saved = savedAndShared(one, one.findViewById(R.id.onetap_edit_saveshare));
		assertEquals(used.isShapeOrBodyPerson() ? AgaoConfig.headSaveDir(one) : AgaoConfig.outFileDir(one), saved.getParentFile());
		assertTrue(waitFor(() -> stubserver.StubApi.downloadCount(used.uuid) == count + 1));
		assertComposite(BitmapFactory.decodeFile(saved.getAbsolutePath()), new File(used.localpath), head,
				BitmapFactory.decodeFile(used.localpath).getWidth() / (float) one.borderView.getWidth(), lum, false, null);
	}

	@Test
	public void oneTapAndDressUpLeftAtOnceLoadNothingAndAnotherOneTapKeepsItsPick() throws Exception {
		OnetapEditActivity.onetapSucais = null; // as in a new process
		Application app = RuntimeEnvironment.getApplication();
		// Left before their first load starts, the screens load nothing and show no wait.
		Sucai tpl = new Sucai("{\"id\":\"77\"}");
		tpl.sucaitype = "shape";
		tpl.url = "http://unused.example/77.png";
		for (Class<? extends Activity> cls : java.util.Arrays.asList(OnetapEditActivity.class, Bianshen2Activity.class)) {
			Intent left = new Intent(app, cls).putExtra("IntentParam_BitmapPath", photo());
			tpl.settoIntent(left);
			org.robolectric.android.controller.ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, left).setup();
			c.get().finish();
			c.pause().stop().destroy();
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
			assertEquals(cls.getName(), 0, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
		}

		// A later visit shows at once a template from the list the first one fetched, and keeps
		// it when its own list arrives.
		Intent i = new Intent(app, OnetapEditActivity.class).putExtra("IntentParam_BitmapPath", photo());
		OnetapEditActivity one = open(i);
		assertTrue(waitFor(() -> !one.bottomStickerView.isEmpty()));
		com.milelin.agao.beans.SucaiList cached = OnetapEditActivity.onetapSucais;
		OnetapEditActivity two = open(i);
		assertTrue(waitFor(() -> OnetapEditActivity.onetapSucais != cached && !two.bottomStickerView.isEmpty()));
		idle(3000);
		Sucai kept = using(two);
		assertTrue(cached.sucais.contains(kept));
		assertEquals(1, two.bottomStickerView.getStickerItemBank().size());
		click(two.findViewById(R.id.onetap_edit_change));
		assertTrue(waitFor(() -> using(two) != kept));
		assertNotEquals(kept.id, using(two).id);
	}

	@Test
	public void headManagerListsNewestFirstPicksRefusesInUseDeletesAndAdds() throws Exception {
		MainActivity main = launch();
		File dir = AgaoConfig.headSaveDir(main);
		Bitmap small = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		for (String n : new String[] { "1000", "3000", "2000" })
			BitmapUtil.saveBitmap(small, new File(dir, n + ".png.sc").getAbsolutePath());
		click(main.findViewById(R.id.midactionview2));
		ImageEditActivity diy = startNext(main);
		click(title(diy).titleRightImageView);
		Intent req = nextStarted(diy);
		HeadManagerActivity hm = open(req);
		android.widget.GridView grid = hm.findViewById(R.id.headmanager_grid);
		assertTrue(waitFor(() -> hm.gridItems != null && grid.getAdapter().getCount() == 4));
		assertEquals("3000.png.sc", new File(hm.gridItems.get(0).localpath).getName());
		assertEquals("1000.png.sc", new File(hm.gridItems.get(2).localpath).getName());

		// A pick hands the head back to the editor, which puts it on the canvas.
		grid.performItemClick(null, 0, 0);
		assertTrue(hm.isFinishing());
		Intent result = shadowOf(hm).getResultIntent();
		assertEquals(new File(dir, "3000.png.sc").getAbsolutePath(), Sucai.fromIntent(result).localpath);
		shadowOf(diy).receiveResult(req, Activity.RESULT_OK, result);
		assertTrue(waitFor(() -> diy.imgEditFrag.getAllAddedHeadSucai().size() == 1));

		// Now that head is in use and may not be deleted; another goes after a confirm.
		click(title(diy).titleRightImageView);
		HeadManagerActivity hm2 = open(nextStarted(diy));
		android.widget.GridView grid2 = hm2.findViewById(R.id.headmanager_grid);
		assertTrue(waitFor(() -> hm2.gridItems != null && grid2.getAdapter().getCount() == 4 && grid2.getChildCount() == 4));
		click(title(hm2).titleRightTextView);
		assertEquals("取消", title(hm2).titleRightTextView.getText().toString());
		idle(50);
		assertEquals(3, grid2.getAdapter().getCount());
		click(grid2.getChildAt(0).findViewById(R.id.headmanager_act_img));
		assertEquals("已经使用了该自制图片，无法删除", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(dir, "3000.png.sc").exists());
		click(grid2.getChildAt(1).findViewById(R.id.headmanager_act_img));
		android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		click(confirm.findViewById(R.id.confirm_dlg_bt));
		assertTrue(waitFor(() -> grid2.getAdapter().getCount() == 2));
		assertFalse(new File(dir, "2000.png.sc").exists());

		// Back in normal mode the last cell adds a head through the face cut.
		click(title(hm2).titleRightTextView);
		assertEquals(3, grid2.getAdapter().getCount());
		grid2.performItemClick(null, 2, 0);
		Intent add = nextStarted(hm2);
		assertTrue(add.getBooleanExtra("IntentParam_FaceActivityFromHead", false));
		assertEquals("百变", title(open(add)).titleTextView.getText().toString());

		// The add cell works before the saved heads have been read (here they never are).
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(r -> {});
		click(title(diy).titleRightImageView);
		HeadManagerActivity hm3 = open(nextStarted(diy));
		assertNull(hm3.gridItems);
		((android.widget.GridView) hm3.findViewById(R.id.headmanager_grid)).performItemClick(null, 0, 0);
		assertTrue(nextStarted(hm3).getBooleanExtra("IntentParam_FaceActivityFromHead", false));
	}

	// ---- the rules the flows rest on ----

	@Test
	public void innerRectFitsTurnedHeadOrCentresItOnTheOffsets() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String head = new File(app.getCacheDir(), "head.png").getAbsolutePath();
		BitmapUtil.saveBitmap(Bitmap.createBitmap(40, 50, Bitmap.Config.ARGB_8888), head);
		// An 80 x 100 inner rect turned 30 degrees about (120, 100): its corners in the order the
		// template gives them, top left, top right, bottom left, bottom right.
		double t = Math.toRadians(30);
		float[] rect = new float[8];
		int k = 0;
		for (float[] c : new float[][] { { -40, -50 }, { 40, -50 }, { -40, 50 }, { 40, 50 } }) {
			rect[k++] = (float) (120 + c[0] * Math.cos(t) - c[1] * Math.sin(t));
			rect[k++] = (float) (100 + c[0] * Math.sin(t) + c[1] * Math.cos(t));
		}
		StringBuilder inner = new StringBuilder();
		for (int i = 0; i < 8; i += 2)
			inner.append(i > 0 ? ";" : "").append(rect[i]).append(",").append(rect[i + 1]);

		Bianshen2Activity b2 = dressUp(head, "{\"id\":\"77\",\"innerrect\":\"" + inner + "\"}");
		float vs = b2.imageContainer.getWidth() / 240f;
		float[] corners = { 0, 0, 40, 0, 0, 50, 40, 50 };
		b2.bottomStickerItem.matrix.mapPoints(corners);
		for (int i = 0; i < 8; i++)
			assertEquals(rect[i] * vs, corners[i], 1);
		float[] h = new float[9], p = new float[9];
		b2.bottomStickerItem.matrix.getValues(h);
		b2.topStickerItem.matrix.getValues(p);
		for (int i = 0; i < 9; i++)
			assertEquals(h[i], p[i], 0.001);
		assertTrue(b2.topStickerItem.hideDeleteButton && b2.topStickerItem.hideMirrorButton);

		// Without a usable inner rect the head is centred, unscaled, on the offsets, its corner
		// kept inside the template.
		b2 = dressUp(head, "{\"id\":\"78\",\"innerrect\":\"1,2;3,4\",\"xoffset\":10,\"yoffset\":150}");
		b2.bottomStickerItem.matrix.getValues(h);
		assertEquals(1, h[Matrix.MSCALE_X], 0);
		assertEquals(0, h[Matrix.MSKEW_Y], 0);
		assertEquals(Math.max((int) (10 * vs) - 20, 0), h[Matrix.MTRANS_X], 0);
		assertEquals((int) (150 * vs) - 25, h[Matrix.MTRANS_Y], 0);
	}

	/** The dress-up screen with the head file and a 240 x 320 template already downloaded. */
	static Bianshen2Activity dressUp(String head, String sucaiJson) {
		Application app = RuntimeEnvironment.getApplication();
		Sucai sc = new Sucai(sucaiJson);
		sc.sucaitype = "shape";
		sc.url = "http://unused.example/" + sc.id + ".png";
		BitmapUtil.saveBitmap(Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888), sc.getSucaiFileWithUrl(app).getAbsolutePath());
		Intent i = new Intent(app, Bianshen2Activity.class).putExtra("IntentParam_BitmapPath", head);
		sc.settoIntent(i);
		Bianshen2Activity b2 = Robolectric.buildActivity(Bianshen2Activity.class, i).setup().get();
		assertTrue(waitFor(() -> b2.topStickerItem != null));
		return b2;
	}

	/** A gallery that makes no row for a new picture. */
	public static class FullGallery extends Gallery {
		public Uri insert(Uri uri, ContentValues v) { return null; }
	}

	/** A gallery whose rows cannot be written. */
	public static class ReadOnlyGallery extends Gallery {
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException { throw new FileNotFoundException(uri.toString()); }
	}

	@Test
	public void dressUpAsksToTryAgainWhenTheGalleryRefusesTheSave() throws Exception {
		String head = new File(RuntimeEnvironment.getApplication().getCacheDir(), "head.png").getAbsolutePath();
		BitmapUtil.saveBitmap(Bitmap.createBitmap(40, 50, Bitmap.Config.ARGB_8888), head);
		for (Class<? extends Gallery> gallery : java.util.Arrays.asList(FullGallery.class, ReadOnlyGallery.class)) {
			Robolectric.setupContentProvider(gallery, "media");
			Bianshen2Activity b2 = dressUp(head, "{\"id\":\"79\"}");
			ShadowToast.reset();
			click(title(b2).titleRightTextView);
			assertTrue(gallery.getSimpleName(), waitFor(() -> "内存或磁盘空间不足,请重试".equals(ShadowToast.getTextOfLatestToast())));
			assertNull(shadowOf(b2).getNextStartedActivity());
		}
	}

	@Test
	public void stickerTouchesHitByPixelAndDriveTheHandles() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		com.milelin.base.views.FaceStickerView view = new com.milelin.base.views.FaceStickerView(a);
		ArrayList<String> told = new ArrayList<>();
		view.setStickerItemSelectListener(new com.milelin.base.views.StickerView.StickerItemSelectListener() {
			public boolean onStitckerItemSelect(StickerItem item, com.milelin.base.views.StickerView v) { return told.add("select"); }
			public void onStitckerItemDelete(StickerItem item, com.milelin.base.views.StickerView v) { told.add("delete"); }
			public void onViewPrepared(com.milelin.base.views.StickerView v) { told.add("prepared " + v.getWidth()); }
		});
		a.setContentView(view);
		idle(50);
		view.requestLayout();
		idle(50);
		assertEquals("[prepared " + view.getWidth() + "]", told.toString());

		// A 100 x 60 picture, opaque on its left half only, at (50, 50).
		Bitmap pic = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
		new Canvas(pic).drawRect(0, 0, 50, 60, new android.graphics.Paint());
		StickerItem item = view.addBitImage(pic, 1f, 50, 50, true);
		told.clear();
		drag(view, 130, 80, 140, 90);
		assertFalse(item.isDrawHelpTool);
		assertTrue(told.isEmpty());
		drag(view, 60, 70, 70, 75);
		assertEquals("[select]", told.toString());
		assertTrue(item.isDrawHelpTool);
		float[] v = new float[9];
		item.matrix.getValues(v);
		assertEquals(60, v[Matrix.MTRANS_X], 0.01);
		assertEquals(55, v[Matrix.MTRANS_Y], 0.01);

		// Buttons sit on the corners of the box round it: mirror at the top right ...
		float w = StickerItem.Help_button_width;
		drag(view, 160 + w / 2, 55 - w / 2, 160 + w / 2, 55 - w / 2);
		float[] pt = { 25, 30 };
		item.matrix.mapPoints(pt);
		assertEquals(135, pt[0], 0.01);
		// ... turn and stretch about the centre at the bottom right, told to a listener ...
		float[] change = { 1, 0, 0 };
		item.changeListener = new com.milelin.base.views.StickerItemChangeListener() {
			public void itemUpdateByScale(float s) { change[0] *= s; }
			public void itemUpdatePos(float dx, float dy) { change[2] += Math.abs(dx) + Math.abs(dy); }
			public void itemUpdateByAngle(float d) { change[1] += d; }
		};
		float hx = 160 + w / 2, hy = 115 + w / 2;
		drag(view, hx, hy, 110 - (hy - 85) * 1.5f, 85 + (hx - 110) * 1.5f);
		assertEquals(1.5f, change[0], 0.001);
		assertEquals(90, change[1], 0.01);
		assertEquals(0, change[2], 0);
		pt = new float[] { 50, 30, 50, 0 };
		item.matrix.mapPoints(pt);
		assertEquals(110, pt[0], 0.01);
		assertEquals(85, pt[1], 0.01);
		assertEquals(155, pt[2], 0.01);
		assertEquals(85, pt[3], 0.01);
		// ... and delete at the top left, turned with it.
		float dx = 45 + w / 2, dy = -75 - w / 2;
		drag(view, 110 + dx, 85 + dy, 110 + dx, 85 + dy);
		assertTrue(told.contains("delete"));
		assertTrue(view.isEmpty());

		// A hair item takes no hits of its own but moves from anywhere; a disabled item stays.
		StickerItem still = view.addBitImage(pic, 1f, 0, 0, false);
		still.disabled = true;
		com.milelin.base.views.FaceStickerItem hair = new com.milelin.base.views.FaceStickerItem(a);
		hair.initWithScaleAndPos(pic, view, 1f, 100, 200);
		view.setFaceStickerItem(hair);
		drag(view, 20, 20, 30, 25);
		still.matrix.getValues(v);
		assertEquals(0, v[Matrix.MTRANS_X], 0);
		hair.matrix.getValues(v);
		assertEquals(110, v[Matrix.MTRANS_X], 0.01);
		assertEquals(205, v[Matrix.MTRANS_Y], 0.01);
	}

	@Test
	public void cutNeedsTheShapeOnScreenAndTheMaskKeepsClearsOrBlends() {
		// Every face shape is a filled outline with a white-on-black mask of its size.
		String[][] sets = { com.milelin.agao.fragments.FaceShapeSelFrag.womanFaceDrawShapeAssetPathes, com.milelin.agao.fragments.FaceShapeSelFrag.womanFaceMaskShapeAssetPathes,
				com.milelin.agao.fragments.FaceShapeSelFrag.manFaceDrawShapeAssetPathes, com.milelin.agao.fragments.FaceShapeSelFrag.manFaceMaskShapeAssetPathes };
		for (int g = 0; g < 4; g += 2)
			for (int i = 0; i < 5; i++) {
				Bitmap draw = asset(sets[g][i]), mask = asset(sets[g + 1][i]);
				assertEquals(draw.getWidth(), mask.getWidth());
				assertEquals(draw.getHeight(), mask.getHeight());
				assertEquals(255, Color.alpha(draw.getPixel(draw.getWidth() / 2, draw.getHeight() / 2)));
				assertEquals(0, Color.alpha(draw.getPixel(0, 0)));
				assertEquals(Color.WHITE, mask.getPixel(mask.getWidth() / 2, mask.getHeight() / 2));
				assertEquals(Color.BLACK, mask.getPixel(0, 0));
			}

		// The mask keeps a pixel where white, clears it where black, and between fades it into
		// the skin tone.
		Bitmap src = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
		src.eraseColor(Color.rgb(10, 20, 30));
		Bitmap mask = Bitmap.createBitmap(new int[] { Color.WHITE, Color.BLACK, Color.rgb(128, 128, 128) }, 3, 1, Bitmap.Config.ARGB_8888);
		assertFalse(BitmapUtil.edgeGaussianBlurWithMask(src, Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888), src, 0));
		assertTrue(BitmapUtil.edgeGaussianBlurWithMask(src, mask, src, Color.parseColor("#FDE9DB")));
		assertEquals(Color.rgb(10, 20, 30), src.getPixel(0, 0));
		assertEquals(0, src.getPixel(1, 0));
		assertTrue(near(Color.argb(128, (128 * 10 + 127 * 0xFD) / 255, (128 * 20 + 127 * 0xE9) / 255, (128 * 30 + 127 * 0xDB) / 255), src.getPixel(2, 0), 2));

		// Edge smoothing finds the edges in the source and weighs the whole kernel: an opaque
		// pixel on the edge of an opaque half keeps its colour in a blank target.
		Bitmap half = Bitmap.createBitmap(11, 11, Bitmap.Config.ARGB_8888), smooth = Bitmap.createBitmap(11, 11, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 11; y++)
			for (int x = 0; x < 6; x++)
				half.setPixel(x, y, Color.rgb(200, 100, 50));
		assertTrue(BitmapUtil.edgeGaussianSmooth(half, smooth, 5, 0, Color.parseColor("#FDE9DB")));
		assertTrue(near(Color.rgb(200, 100, 50), smooth.getPixel(5, 5), 1));

		// Nothing can be cut before the shape is on screen; once it is, the photo is cut to its
		// outline.
		FaceView fv = new FaceView(RuntimeEnvironment.getApplication());
		Bitmap shape = asset("shape_face.png"), photo = BitmapFactory.decodeFile(photo());
		fv.setShapeImage(shape, shape);
		fv.setMainBitmap(photo);
		assertNull(fv.getCutBitmap(photo));
		assertEquals("没有选中图片内容", fv.faceErrmsgWhileGenerate());
		fv.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		fv.layout(0, 0, 300, 400);
		fv.draw(new Canvas(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)));
		Bitmap face = fv.getFaceBitmap(photo);
		assertEquals((int) (shape.getWidth() * 400 * 0.5f / shape.getHeight()), face.getWidth());
		assertEquals(0, Color.alpha(face.getPixel(0, 0)));
		assertEquals(255, Color.alpha(face.getPixel(face.getWidth() / 2, face.getHeight() / 2)));
		assertNull(fv.faceErrmsgWhileGenerate());
	}

	@Test
	public void headColoursResetToTheBarsMiddlesAndANewFaceIsPlacedAndBeautifiedAfresh() throws Exception {
		// Reset gives the colours of the bars at their middles: light and saturation 127, hue 180.
		com.milelin.agao.views.FaceEditHeadView v = new com.milelin.agao.views.FaceEditHeadView(RuntimeEnvironment.getApplication());
		ColorMatrix start = new ColorMatrix(), now = new ColorMatrix();
		v.setLum(127);
		v.setSaturation(127);
		v.setHue(180);
		((ColorMatrixColorFilter) v.getFacePaint().getColorFilter()).getColorMatrix(start);
		v.setLum(200);
		v.setHue(300);
		v.reset();
		((ColorMatrixColorFilter) v.getFacePaint().getColorFilter()).getColorMatrix(now);
		org.junit.Assert.assertArrayEquals(start.getArray(), now.getArray(), 0);
		AdjustPanHelper pan = dressUp(photo(), "{\"id\":\"78\"}").panHelper;
		pan.setLum(127);
		pan.setSaturation(127);
		pan.setHue(180);
		float[] middles = pan.mColorMatrix.getArray().clone();
		pan.setHue(300);
		pan.reset();
		org.junit.Assert.assertArrayEquals(middles, pan.mColorMatrix.getArray(), 0);

		// A new face is beautified from itself, and placed again for its own size.
		v.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 300, 500);
		Bitmap[] faces = new Bitmap[3];
		int[][] sizes = { { 40, 50, Color.RED }, { 40, 50, Color.BLUE }, { 80, 100, Color.GREEN } };
		for (int k = 0; k < 3; k++) {
			faces[k] = Bitmap.createBitmap(sizes[k][0], sizes[k][1], Bitmap.Config.ARGB_8888);
			faces[k].eraseColor(sizes[k][2]);
			v.setFaceBitmap(faces[k]);
			v.setBeautify(50);
			v.draw(new Canvas(Bitmap.createBitmap(300, 500, Bitmap.Config.ARGB_8888)));
		}
		assertEquals(0, Color.red(faces[1].getPixel(5, 5)));
		assertEquals(2, v.getUsingScale(), 0);
		assertEquals(160, v.contentMaxPoint().x - v.contentMinPoint().x, 1);
		assertEquals(200, v.contentMaxPoint().y - v.contentMinPoint().y, 1);
	}
}
