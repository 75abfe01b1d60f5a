/*
 * Uses the ScreenTest setup to run one screen, chosen at run time, through launch. It then draws
 * the window into a bitmap with native graphics and prints the current track title and the rows
 * that are laid out.
 */
package com.elrivia.remix.populer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, not a test: starts the screen named by -Dscreen (Audio551905 by
 * default) from its launcher entry, writes a picture of it to target/SCREEN.png and prints the
 * rows it shows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowScreen extends ScreenTest<Activity> {

	private static final String NAME = System.getProperty("screen", "Audio551905");

	@SuppressWarnings("unchecked")
	public ShowScreen() throws ClassNotFoundException {
		// The class is resolved in the constructor, so an unknown -Dscreen fails with
		// ClassNotFoundException before show() runs.
		super((Class<Activity>) Class.forName("com.elrivia.remix.populer." + NAME));
	}

	@Test
	public void show() throws Exception {
		View window = launch(null).getWindow().getDecorView();
		// Uses the size the window got in launch's layout; native graphics mode makes draw produce
		// real pixels.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/" + NAME + ".png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(NAME + ": " + text(R.id.track_title) + "; rows:");
		// Only the child views, the rows currently laid out, are printed, unlike rows(), which
		// scrolls to each one.
		for (int i = 0; i < list().getChildCount(); i++)
			System.out.println("  " + text(list().getChildAt(i), R.id.row_title) + "  " + text(list().getChildAt(i), R.id.row_state));
	}
}
