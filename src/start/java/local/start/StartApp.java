package local.start;

import android.content.Intent;

import com.w38s.StartupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start here: launches StartupActivity against the local server replacement, lets it
 * run, then prints the screen that shows with its visible texts and saves its picture to
 * target/screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		AppRunner runner = new AppRunner();
		runner.launch(StartupActivity.class, new Intent(RuntimeEnvironment.getApplication(), StartupActivity.class));
		// The "start.millis" system property sets how long the app runs before the screen is read,
		// 8000 ms when unset.
		runner.run(Long.getLong("start.millis", 8000));
		System.out.println("Screen: " + runner.current.getClass().getName());
		for (String text : runner.texts()) {
			System.out.println("  " + text);
		}
		File png = new File("target/screen.png");
		runner.savePng(png);
		System.out.println("Picture: " + png.getAbsolutePath());
		// The server is stopped only after the texts and the picture are taken, since the screen
		// may still reach it until then.
		runner.server.stop();
	}
}
