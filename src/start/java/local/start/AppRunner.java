package local.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import local.server.ShopServer;

/**
 * Hosts the app in Robolectric: starts the local server replacement and points the app at it,
 * runs the main looper while replies arrive, and follows the activities that the app starts.
 */
public class AppRunner {
	public final ShopServer server;
	public Activity current;

	@SuppressWarnings("unchecked")
	public AppRunner() throws Exception {
		// The system creates the manifest's content providers when the app's process starts
		// (Firebase's init provider among them); Robolectric leaves that to its host.
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
		for (ProviderInfo provider : info.providers) {
			Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(provider.name), provider.authority);
		}
		server = ShopServer.start(0);
		// commit writes synchronously, so the url is stored before any activity is built and reads
		// it.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("base_url", server.getBaseUrl()).commit();
	}

	/** Creates, starts and resumes the activity for the intent, and makes it the current one. */
	public <T extends Activity> T launch(Class<T> type, Intent intent) {
		// The previous current activity is left as it was; nothing pauses or finishes it.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		current = activity;
		return activity;
	}

	/**
	 * Runs the main looper for the given time, following each activity that the current one
	 * starts, and returns the activity that shows at the end.
	 */
	public Activity run(long millis) throws Exception {
		return runUntil(() -> false, millis);
	}

	/** As {@link #run}, but stops as soon as the condition holds. */
	@SuppressWarnings("unchecked")
	public Activity runUntil(BooleanSupplier done, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Checked before each pass; if the condition already holds, only the final idle runs.
		while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
			shadowOf(Looper.getMainLooper()).idle();
			// Only the current activity is asked. getNextStartedActivity removes the intent it
			// returns, so each start is followed once.
			Intent next = shadowOf(current).getNextStartedActivity();
			// Implicit intents carry no component and are not followed.
			if (next != null && next.getComponent() != null) {
				launch((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
			} else {
				// Gives background threads time to post replies before the next idle.
				Thread.sleep(20);
			}
		}
		// Runs tasks posted during the last pause before returning.
		shadowOf(Looper.getMainLooper()).idle();
		return current;
	}

	/** The texts of the visible text views (buttons and fields included) of the current screen. */
	public List<String> texts() {
		List<String> texts = new ArrayList<>();
		collect(current.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// isShown is false if this view or any ancestor is hidden, so the whole subtree is
		// skipped.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// The hint counts only when the text is empty.
			String shown = text.getText().length() > 0 ? text.getText().toString()
					: text.getHint() != null ? text.getHint().toString() : "";
			if (!shown.trim().isEmpty()) {
				texts.add(shown.trim());
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Draws the current screen into a PNG file. */
	public void savePng(File file) throws IOException {
		View root = current.getWindow().getDecorView();
		// createBitmap rejects zero sizes. A decor view not yet laid out gives a 1x1 image.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
