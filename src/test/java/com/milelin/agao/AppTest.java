package com.milelin.agao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import com.milelin.agao.imageloader.UILAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubApi;
import stubserver.StubServer;

/**
 * Base of the app's Robolectric tests: the stub server runs, the app starts as the launcher starts
 * it, and waitFor lets the clock and the main looper run while answers arrive from the network.
 */
public abstract class AppTest {

	/** Each test starts as a new install: the server's data as shipped, no app statics left from another test. */
	@Before
	public void freshApp() throws Exception {
		StubServer.start();
		StubApi.reset();
		newProcess();
	}

	/**
	 * What a new process of the app starts with: AgaoConfig's app data and list caches not yet read
	 * from the preferences, and no image loader set up.
	 */
	public static void newProcess() throws Exception {
		UILAdapter.destroyLocalConfig();
		if (ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().destroy();
		for (String name : new String[] { "appdata", "subcatMap", "labelMap", "catSucaiMap", "recommResListMap" }) {
			Field f = AgaoConfig.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** Runs the main looper, moving the clock on as real time passes, until cond holds (20 s at most). */
	public static boolean waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (cond.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		return false;
	}

	/** Lets time pass for ms milliseconds of the app's clock. */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms / 10;
		waitFor(() -> System.currentTimeMillis() >= end);
	}

	/** The activity that a started one asked for next, once it has asked. */
	public static Intent nextStarted(Activity from) {
		ShadowActivity sa = shadowOf(from);
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = sa.getNextStartedActivity()) != null);
		return next[0];
	}

	/** Starts the next activity that from asked for, as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T startNext(Activity from) throws ClassNotFoundException {
		Intent intent = nextStarted(from);
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts the app from the manifest's launcher entry and returns the MainActivity that the splash hands on to. */
	public static MainActivity launch() throws ClassNotFoundException {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
		ResolveInfo launcher = ctx.getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(ctx, launcher.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<Activity> cls = (Class<Activity>) Class.forName(launcher.activityInfo.name);
		Activity splash = Robolectric.buildActivity(cls, intent).setup().get();
		return startNext(splash);
	}

	/** The adapter behind a list or grid that may wrap it with headers. */
	public static ListAdapter innerAdapter(ListAdapter adapter) {
		return adapter instanceof WrapperListAdapter ? ((WrapperListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	/** Clicks v as a finger would. */
	public static void click(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first descendant of root that is an instance of cls. */
	public static <T extends View> T find(View root, Class<T> cls) {
		if (cls.isInstance(root))
			return cls.cast(root);
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				T t = find(g.getChildAt(i), cls);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/**
	 * A phone's gallery as the app knew it: an insert records the file path given in DATA, and the
	 * picture is written to that path (Robolectric's own MediaStore refuses DATA).
	 */
	public static class Gallery extends ContentProvider {
		public final List<ContentValues> rows = new ArrayList<>();

		public boolean onCreate() { return true; }

		public Uri insert(Uri uri, ContentValues v) {
			rows.add(new ContentValues(v));
			return ContentUris.withAppendedId(uri, rows.size());
		}

		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			File f = new File(rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.Images.Media.DATA));
			return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) { return 1; }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public String getType(Uri uri) { return null; }
	}

	/** The phone the gallery saves expect: a mounted memory card and the gallery above. */
	public static Gallery mountGallery() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return Robolectric.setupContentProvider(Gallery.class, "media");
	}
}
