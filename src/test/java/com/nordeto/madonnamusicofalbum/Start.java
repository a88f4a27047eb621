package com.nordeto.madonnamusicofalbum;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: starts the album screen named by the system property "screen"
 * (Audio471013 by default) as Android starts a launcher activity, with Host doing the host's part,
 * and prints the screen's title and its tracks. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		final Host host = new Host();
		// Done before setup(), which creates, starts and resumes the activity.
		host.bindable(AudioCacheService.class);
		// For example, -Dscreen=Audio472452 starts com.nordeto.madonnamusicofalbum.Audio472452; a
		// class that is not an Activity throws ClassCastException.
		final Class<? extends Activity> screen = Class.forName(
			getClass().getPackage().getName() + "." + System.getProperty("screen", "Audio471013")).asSubclass(Activity.class);
		final Activity activity = Robolectric.buildActivity(screen,
			new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		final ListView tracks = activity.findViewById(R.id.tracks);
		// The list fills after setup() returns; printing earlier would show no tracks.
		host.runUntil(() -> tracks.getCount() > 0);
		System.out.println(activity.getTitle());
		for (int i = 0; i < tracks.getCount(); i++) {
			System.out.println("  " + tracks.getItemAtPosition(i));
		}
	}
}
