/*
 * Drives the two start paths through the real screens against the stub server, which is started
 * before each test. A first launch goes from the splash to the first guide screen, then through
 * every page of the paged guide to the login screen. A later launch is marked beforehand by
 * setting loginNumtwo to 1 in the isFirstLogin preferences. It goes from the splash to the
 * advertisement and then on to login. Each screen is handed to AppDriver.show under a name ordered
 * by step.
 */
package com.hd.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.hd.android.ui.activity.ActivityAdvertisement;
import com.hd.android.ui.activity.ActivityFristGuide;
import com.hd.android.ui.activity.ActivityGuide;
import com.hd.android.ui.activity.ActivitySplash;
import com.hd.android.ui.activity.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The two start paths, from the launcher screen to the login screen. Run alone
 * (mvn -B test -Dtest=StartTest) it is the start command: it prints each screen and draws it
 * to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Before
	public void server() {
		AppDriver.server();
	}

	@Test
	public void firstLaunchGoesThroughTheGuideToLogin() {
		Activity splash = AppDriver.launch(ActivitySplash.class);
		AppDriver.show(splash, "first-1-splash");
		// Lets 3 s pass before following, so the splash has started its next screen.
		AppDriver.idleFor(3000);
		Activity intro = AppDriver.follow(splash);
		assertTrue(intro instanceof ActivityFristGuide);
		AppDriver.show(intro, "first-2-intro");

		((ViewGroup) intro.findViewById(android.R.id.content)).getChildAt(0).performClick();
		Activity guide = AppDriver.follow(intro);
		assertTrue(guide instanceof ActivityGuide);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.pager_vertical);
		// The page count comes from the adapter, so every guide page is shown however many there
		// are.
		int pages = pager.getAdapter().getCount();
		for (int i = 0; i < pages; i++) {
			// No smooth scroll, so the page is in place after a single idle.
			pager.setCurrentItem(i, false);
			AppDriver.idle();
			AppDriver.show(guide, "first-3-guide-" + i);
		}
		AppDriver.click(guide, R.id.btn_foruse);
		Activity login = AppDriver.follow(guide);
		assertTrue(login instanceof LoginActivity);
		// The guide finishes itself when it opens login, so back does not return to it.
		assertTrue(guide.isFinishing());
		AppDriver.show(login, "first-4-login");
	}

	@Test
	public void laterLaunchShowsTheAdvertisementThenLogin() {
		// commit writes the value synchronously, before the splash is created and reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("isFirstLogin", Context.MODE_PRIVATE).edit()
				.putInt("loginNumtwo", 1).commit();
		Activity splash = AppDriver.launch(ActivitySplash.class);
		AppDriver.idleFor(3000);
		Activity ad = AppDriver.follow(splash);
		assertTrue(ad instanceof ActivityAdvertisement);
		ImageView image = (ImageView) ad.findViewById(R.id.advertise);
		// The image arrives asynchronously, so this polls instead of checking once.
		assertTrue("the start image arrives", AppDriver.waitFor(() -> image.getDrawable() != null));
		AppDriver.show(ad, "later-1-advertisement");
		assertTrue("login opens after 3 s", AppDriver.waitFor(() -> AppDriver.nextStarted(ad) != null));
	}
}
