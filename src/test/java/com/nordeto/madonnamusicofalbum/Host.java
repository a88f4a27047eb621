package com.nordeto.madonnamusicofalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as Android does it: each started service is created once and handed its
 * intents through onStartCommand, a bound service hands back its binder, and the loopers run, so
 * IntentService workers do their work and local broadcasts are delivered.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();

	private final Map<String, Service> services = new HashMap<>();

	private final List<Intent> bindIntents = new ArrayList<>();

	private int startId;

	/** A new process: no local broadcast receiver of an earlier test is left. */
	Host() {
		try {
			// This clears LocalBroadcastManager's static singleton, so receivers of earlier tests
			// are dropped.
			final java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (final ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	<T extends Service> T service(final Class<T> cls) {
		Service service = services.get(cls.getName());
		if (service == null) {
			// Each service is created once and then reused by class name, as Android keeps one
			// instance per service.
			service = Robolectric.buildService(cls).create().get();
			services.put(cls.getName(), service);
		}
		return cls.cast(service);
	}

	/** Lets bindService reach the service, as the system would. */
	void bindable(final Class<? extends Service> cls) {
		bindIntents.add(new Intent(app, cls));
		// The binder comes from onBind with a bare intent, so bindService can reach the service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls),
			service(cls).onBind(new Intent(app, cls)));
	}

	/** Runs until done says so, and fails after 20 seconds. */
	void runUntil(final BooleanSupplier done) {
		// The deadline is 20000 ms from now.
		final long end = System.currentTimeMillis() + 20000;
		while (true) {
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				// Bind intents are skipped so they never reach onStartCommand.
				if (isBind(intent)) {
					continue;
				}
				try {
					final Class<? extends Service> cls =
						Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
					// startId rises across all services, starting at 1.
					service(cls).onStartCommand(intent, 0, ++startId);
				} catch (final ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			}
			// Idling every looper also runs IntentService worker loopers and delivers local
			// broadcasts.
			for (final Looper looper : ShadowLooper.getAllLoopers()) {
				shadowOf(looper).idle();
			}
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out");
			}
			// The pause lets real threads, such as the test server, make progress.
			try {
				Thread.sleep(10);
			} catch (final InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Robolectric records the intents of bindService among the started ones. */
	private boolean isBind(final Intent intent) {
		for (final Intent bind : bindIntents) {
			// filterEquals ignores extras, so only an intent without extras counts as a bind. A
			// started intent with the same component and no extras is skipped too.
			if (bind.filterEquals(intent) && intent.getExtras() == null) {
				return true;
			}
		}
		return false;
	}

	/** Keeps the local broadcasts of the given actions. */
	List<Intent> listen(final String... actions) {
		final List<Intent> received = new ArrayList<>();
		final IntentFilter filter = new IntentFilter();
		for (final String action : actions) {
			filter.addAction(action);
		}
		// Broadcasts carry CATEGORY_DEFAULT, and a filter without it would not match them.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				// Broadcasts arrive on the main looper while runUntil idles it.
				received.add(intent);
			}
		}, filter);
		return received;
	}

	/** Runs until a broadcast of the action arrives, and gives it. */
	Intent await(final List<Intent> received, final String action) {
		runUntil(() -> find(received, action) != null);
		return find(received, action);
	}

	static Intent find(final List<Intent> received, final String action) {
		for (final Intent intent : received) {
			if (action.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}
}
