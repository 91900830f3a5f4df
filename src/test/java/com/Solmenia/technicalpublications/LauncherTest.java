/*
 * Finds the launcher activity the way a device does, by asking the package manager for this
 * package's MAIN/LAUNCHER activities. It expects exactly one, which must be LoginScreen, and
 * checks its sign-in fields. With native graphics it then draws the decor view into a bitmap,
 * writes it as a PNG under target/screens and prints the path.
 */
package com.Solmenia.technicalpublications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the launcher activity named in the manifest, as a device does, and saves a picture of its
 * screen to target/screens/launcher.png (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {

	@Test
	public void launcherShowsTheSignInForm() throws Exception {
		Context context = MyApplication.getAppContext();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(main, 0);
		assertEquals(1, launchers.size());
		// The class is loaded by name and narrowed with asSubclass, so a manifest entry that is
		// not an Activity fails here with ClassCastException.
		Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);

		// visible() attaches the window so the decor view is laid out with a size; with zero width
		// or height, createBitmap below would throw.
		Activity activity = Robolectric.buildActivity(launcher).setup().visible().get();
		assertEquals(LoginScreen.class, launcher);
		assertNotNull(activity.findViewById(R.id.txt_Username));
		assertNotNull(activity.findViewById(R.id.txt_Password));
		assertNotNull(activity.findViewById(R.id.autosignin));
		assertEquals("Sign In", ((Button) activity.findViewById(R.id.loginButton)).getText().toString());

		View screen = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File file = new File("target/screens/launcher.png").getAbsoluteFile();
		// Creates target/screens on the first run; the result is ignored because the folder may
		// already exist.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen of " + launcher.getSimpleName() + ": " + file);
	}
}
