/*
 * Runs the app's start on the host and reports on the first screen. start() takes the activity
 * that startApp() returns and prints its class name. It then prints the texts found by printTexts,
 * a depth-first walk of the decor view, and finally draws the decor into a bitmap saved as a PNG.
 */
package com.weldevan.hamimusic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldevan.hamimusic.activity.MainTab;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): launches MainTab as the device would, lets the splash pass,
 * prints the texts on screen and writes target/start.png. Kept out of the unit-test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram extends HostTest {

	@Test
	public void start() throws Exception {
		Activity activity = startApp();
		View decor = activity.getWindow().getDecorView();
		System.out.println("=== " + activity.getClass().getName() + " ===");
		printTexts(decor);
		// The bitmap takes the decor's laid-out size. The class's native graphics mode is what
		// lets draw() paint real pixels into it.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality argument of 100 has no effect here.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("=== window: " + png.getAbsolutePath() + " ===");
	}

	public static void printTexts(View view) {
		// A hidden view stops the walk for its whole subtree, so texts inside an invisible
		// container are never printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
