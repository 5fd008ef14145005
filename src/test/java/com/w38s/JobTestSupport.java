package com.w38s;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.w38s.model.AppSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import local.start.AppRunner;

/**
 * Base of the job tests: each test gets the app hosted as the start hosts it, against a fresh
 * server replacement seeded from stubs/server/seed.json.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestSupport {
	protected AppRunner runner;

	@Before
	public void startServer() throws Exception {
		// AppSettings is a process-wide singleton that keeps its first caller's context and
		// preferences; each test's app is a new process, so it starts without one.
		Field instance = AppSettings.class.getDeclaredField("instance");
		// The field is static, so the receiver passed below is null. Without this reset a later
		// test would get an instance tied to an earlier test's application and preferences.
		instance.setAccessible(true);
		instance.set(null, null);
		runner = new AppRunner();
	}

	@After
	public void stopServer() {
		// Runs after every test, failed ones too, so each test's server is stopped.
		runner.server.stop();
	}

	/** Stores a seeded account's username and token as LoginActivity does after a login. */
	protected void signIn(String username, String token) {
		AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
		settings.setUsername(username);
		settings.setToken(token);
	}

	/** Starts the app as its launcher does and runs it until the given screen shows. */
	protected <T> T startAppUntil(Class<T> screen) throws Exception {
		runner.launch(StartupActivity.class, new Intent(RuntimeEnvironment.getApplication(), StartupActivity.class));
		runner.runUntil(() -> screen.isInstance(runner.current), 20000);
		// If another screen is current when runUntil returns, the cast throws ClassCastException.
		// If none is current, it yields null.
		return screen.cast(runner.current);
	}

	/** The screen made anew by the system, as after a rotation, once the two pages of its pager exist. */
	protected <T extends FragmentActivity> T recreated(Class<T> screen) throws Exception {
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		runner.current = controller.get();
		// Waits for both pager fragments so the recreate below must restore them.
		runner.runUntil(() -> controller.get().getSupportFragmentManager().getFragments().size() == 2, 10000);
		controller.recreate();
		// After recreate the controller holds a new instance, so runner.current is pointed at it
		// again.
		runner.current = controller.get();
		return controller.get();
	}

	/** The rows at which the list's adapter reports its inserts from now on, in order. */
	protected static List<Integer> insertedRows(RecyclerView list) {
		List<Integer> rows = new ArrayList<>();
		list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onItemRangeInserted(int start, int count) {
				// Only the start row is kept. One insert of three items gives [0], while three
				// single inserts give [0, 1, 2].
				rows.add(start);
			}
		});
		return rows;
	}
}
