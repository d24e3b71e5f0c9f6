package com.hd.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.hd.android.ui.activity.BaseActivity;
import com.hd.android.ui.activity.FragmentBaseActivity;
import com.hd.android.ui.activity.LoginActivity;
import com.hd.android.ui.activity.SwipeBackBaseActivity;
import com.hd.android.adapter.ShequAdapter;
import com.hd.android.ui.fragment.BaseFragmentActivity;
import com.hd.android.ui.fragment.BigCountFragment;
import com.hd.android.ui.fragment.BuyAndSellFragment;
import com.hd.android.ui.fragment.TuCaoFragment;
import com.hd.android.util.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.concurrent.ThreadPoolExecutor;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Runs the app the way its host does: starts the stand-in server, launches screens, lets the main
 * looper's timers run, follows the screens that the app opens, and shows what each one holds.
 */
public final class AppDriver {

	private AppDriver() {
	}

	/**
	 * The stand-in server, bound once per JVM. Also has the native graphics look up their java.nio
	 * classes from the main thread: left to the image loader's first picture, a background thread
	 * does it, the look-up fails there and the JVM aborts ("Class not found: java/nio/FloatBuffer").
	 */
	public static void server() {
		StubServer.start();
		Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		b.copyPixelsToBuffer(ByteBuffer.allocate(4));
		new Canvas(b);
	}

	/**
	 * Lets the next tap come as a user's would: once the requests under way have answered, and as
	 * if half a second had passed since the last tap, since the screens drop quicker taps as double
	 * clicks (isFastDoubleClick of the base screens).
	 */
	public static void spaceOutTaps() {
		waitFor(AppDriver::networkIdle);
		for (Class<?> c : new Class<?>[] { BaseActivity.class, SwipeBackBaseActivity.class,
				FragmentBaseActivity.class, BaseFragmentActivity.class, TuCaoFragment.class,
				BigCountFragment.class, BuyAndSellFragment.class, ShequAdapter.class }) {
			ReflectionHelpers.setStaticField(c, "lastClickTime", 0L);
		}
	}

	public static <T extends Activity> T launch(Class<T> cls) {
		return launch(cls, new Intent());
	}

	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		tabsCanStart();
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return a;
	}

	/**
	 * MainActivity's tabs are child screens started through LocalActivityManager. On SDK 35 that
	 * asks ActivityThread's system context for the SDK sandbox's package name; Robolectric's
	 * ActivityThread has no system context and its package manager does not answer that question,
	 * so the application's context stands in, and the question gets the platform's answer.
	 */
	private static void tabsCanStart() {
		Object thread = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(
				AppDriver.class.getClassLoader(), "android.app.ActivityThread"), "currentActivityThread");
		if (ReflectionHelpers.getField(thread, "mSystemContext") != null) {
			return;
		}
		Context base = RuntimeEnvironment.getApplication().getBaseContext();
		Object pm = base.getPackageManager();
		Object binder = ReflectionHelpers.getField(pm, "mPM");
		Class<?> type = ReflectionHelpers.loadClass(AppDriver.class.getClassLoader(), "android.content.pm.IPackageManager");
		ReflectionHelpers.setField(pm, "mPM", Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> {
					if (method.getName().equals("getSdkSandboxPackageName")) {
						return "com.android.sdksandbox";
					}
					try {
						return method.invoke(binder, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				}));
		ReflectionHelpers.setField(thread, "mSystemContext", base);
	}

	/** The user is done with the screen (as on another phone): it finishes and is destroyed, its receivers with it. */
	public static void destroy(Activity a) {
		a.finish();
		new Instrumentation().callActivityOnDestroy(a);
		idle();
	}

	/** True when the app's shared HTTP client has no request running or waiting. */
	public static boolean networkIdle() {
		ThreadPoolExecutor pool = ReflectionHelpers.getField(HttpUtil.getClient(), "threadPool");
		return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
	}

	/** Runs what is due on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper's clock run on, so delayed posts run. */
	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Waits, up to thirty seconds, for background work (network calls) to make the condition true.
	 * The main looper's clock runs on with the wall clock meanwhile, so what the app posts with a
	 * delay runs too.
	 */
	public static boolean waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			idle();
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
			idleFor(30);
		}
	}

	/** The next screen the activity started, or null; it stays to be followed. */
	public static Intent nextStarted(Activity from) {
		return shadowOf(from).peekNextStartedActivity();
	}

	/** Starts the screen that the activity asked for, as the system would. */
	@SuppressWarnings("unchecked")
	public static Activity follow(Activity from) {
		Intent i = shadowOf(from).getNextStartedActivity();
		if (i == null) {
			return null;
		}
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
			return launch(cls, i);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Opens a tab of the main screen by its radio button, as a user would. Robolectric's TabHost
	 * only records the tab that the app selects, so its screen is started here through the tab
	 * activity's LocalActivityManager, as TabHost does on a device.
	 */
	public static Activity tab(Activity main, int radioId) {
		((RadioButton) main.findViewById(radioId)).performClick();
		idle();
		TabHost.TabSpec spec = Shadows.shadowOf(((TabActivity) main).getTabHost()).getCurrentTabSpec();
		ShadowTabHost.ShadowTabSpec shadowSpec = Shadow.extract(spec);
		LocalActivityManager lam = ((TabActivity) main).getLocalActivityManager();
		Window w = lam.startActivity(spec.getTag(), shadowSpec.getContentAsIntent());
		ViewGroup content = (ViewGroup) main.findViewById(android.R.id.tabcontent);
		content.removeAllViews();
		if (w.getDecorView().getParent() == null) {
			content.addView(w.getDecorView());
		}
		idle();
		return lam.getActivity(spec.getTag());
	}

	/** Clicks a view and runs what the click posted. */
	public static void click(Activity a, int id) {
		View v = a.findViewById(id);
		if (v == null) {
			throw new IllegalStateException("no view " + a.getResources().getResourceName(id) + " on " + a);
		}
		v.performClick();
		idle();
	}

	/** Types into an EditText. */
	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Logs in from the login screen, as a user would, and returns the main screen it opens. */
	public static Activity login(String user, String password) {
		server();
		LoginActivity login = launch(LoginActivity.class);
		type(login, R.id.et_username, user);
		type(login, R.id.et_password, password);
		login.login(null);
		if (!waitFor(() -> nextStarted(login) != null)) {
			throw new IllegalStateException("login did not open the main screen: " + ShadowToast.getTextOfLatestToast());
		}
		return follow(login);
	}

	/** Every visible text on the screen, one per line. */
	public static String texts(Activity a) {
		StringBuilder sb = new StringBuilder();
		collect(a.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				sb.append(t).append('\n');
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}

	/**
	 * Prints the screen's name and texts and writes a PNG of it to target/screens/. Drawing needs
	 * the test to run with GraphicsMode NATIVE.
	 */
	public static void show(Activity a, String name) {
		System.out.println("== " + name + " (" + a.getClass().getSimpleName() + ")\n" + texts(a));
		View root = (a.getParent() != null ? a.getParent() : a).getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
