package com.prilelix.sadventure;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the game under Robolectric (not part of the normal test run: mvn test -Dtest=Launch),
 * lets it run to its title screen, prints the status and the dialogs that show and writes the
 * frame GameThread drew to target/launch.png.
 */
public class Launch extends Host {
	@Test
	public void launch() throws Exception {
		startAtTitle();
		// let the blend into the title screen finish
		run(2000);
		System.out.println("Game status: " + GameConstants.gameStatus);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			CharSequence title = dialog instanceof AlertDialog
					? shadowOf((AlertDialog) dialog).getTitle() : shadowOf(dialog).getTitle();
			System.out.println("Dialog: " + title + (dialog.isShowing() ? " (showing)" : ""));
		}
		controller.pause();
		File out = new File("target/launch.png");
		try (FileOutputStream stream = new FileOutputStream(out)) {
			holder().screen.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Frame written to " + out.getAbsolutePath());
	}
}
