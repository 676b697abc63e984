/*
 * Tests behaviour that the capture screen gets from its base activity. It covers the loading
 * dialog and the process kill, and the scan log, which records only while recording is on and can
 * be read back and cleared. It also covers an HTML asset shown in a dialog, the exit confirmation,
 * and the colours buttons take on touch and focus. Each test starts its own CaptureActivity, and
 * the static recording flag is switched off afterwards so it cannot leak into later tests.
 */
package com.raldetix.core;

import static com.raldetix.core.RaldetixBaseActivity.LOADING_DIALOG_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrifen.AppTestBase;
import com.telrifen.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class RaldetixBaseActivityTest extends AppTestBase {
	/**
	 * Fresh capture screen for each test, built by open() through the full create, start and
	 * resume sequence.
	 */
	private CaptureActivity a;

	@Before
	public void open() {
		a = Robolectric.setupActivity(CaptureActivity.class);
	}

	@After
	public void logOff() {
		// recLog is static, so a test that turns it on would otherwise leave logging on for every
		// later test in the process.
		RaldetixBaseActivity.recLog = false;
	}

	@Test
	public void loadingDialogThenKillMyProcess() {
		a.showMyDialog(LOADING_DIALOG_ID);
		assertEquals(a.getString(R.string.txt_loading),
				shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		// After the process kill the activity must report that it is finishing.
		RaldetixBaseActivity.killMyProcess();
		assertTrue(a.isFinishing());
	}

	@Test
	public void scanLogJoinsBothFilesAndClears() throws Exception {
		// Logged while recLog is still false; the expected text holds no "off", so entries made
		// before recording is switched on are dropped.
		a.addRaldetixLog(2, "off");
		RaldetixBaseActivity.recLog = true;
		a.addRaldetixLog(1, "take");
		a.addRaldetixLogTime();
		// Storage is mounted only after the first entries are written, so the read-back must join
		// what was written before and after the mount.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Moving the time tag back by a minute makes the gap field of the next entry read 60000 to
		// 69999, which matches the ",6\d{4}" in the expected pattern.
		RaldetixBaseActivity.timeTag -= 60000;
		a.addRaldetixLog(2, "ok");
		String log = new String(a.getRaldetixLogData(), "utf-8");
		// Expected shape: a leading CRLF, a date and time line ending in "take," and up to four
		// digits, then ",6xxxx ok".
		assertTrue(log, log.matches(
				"\r\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d take,\\d{1,4}\r\n,6\\d{4} ok"));
		a.deleteRaldetixLogData();
		assertEquals(0, a.getRaldetixLogData().length);
	}

	@Test
	public void assetDialogAndExitAlert() throws Exception {
		// Robolectric reads assets from apks only: add one holding the page.
		File z = new File(a.getCacheDir(), "a.zip");
		try (ZipOutputStream o = new ZipOutputStream(new FileOutputStream(z))) {
			o.putNextEntry(new ZipEntry("assets/note.html"));
			o.write("Scan <b>tips</b>".getBytes());
		}
		// Registers the zip so the activity's AssetManager can find note.html.
		a.getAssets().addAssetPath(z.getPath());
		a.setDialogView("note.html");
		// The page shows with its tags dropped: "Scan <b>tips</b>" becomes "Scan tips" in the
		// first text view of the dialog's first child group.
		ViewGroup v = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("Scan tips", ((TextView) ((ViewGroup) v.getChildAt(0)).getChildAt(0))
				.getText().toString());
		a.showExitAlert(a);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling runs any posted work, so a finish triggered by the negative button would show up
		// here.
		ShadowLooper.idleMainLooper();
		assertFalse(a.isFinishing());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());
	}

	/**
	 * Native graphics mode makes draw() paint real pixels, so the pressed colour can be read back
	 * from a bitmap.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pressedButtonsTurnBrighterOrRedAndStayOpaque() {
		View b = new View(a);
		b.setBackgroundColor(0xff1565c0);
		// A 1x1 layout lets drawing fill exactly the one pixel that is read.
		b.layout(0, 0, 1, 1);
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
		RaldetixBaseActivity.buttonOnTouchListener.onTouch(b, down);
		Bitmap drawn = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		b.draw(new Canvas(drawn));
		// 0xff1565c0 pressed must draw as 0xff2cccff: each channel brightens (0x15 to 0x2c, 0x65
		// to 0xcc, 0xc0 to 0xff) and alpha stays ff.
		assertEquals(0xff2cccff, drawn.getPixel(0, 0));

		a.backOnTouchListener.onTouch(b, down);
		// The back listener swaps the background itself for plain red on press.
		assertEquals(Color.RED, ((ColorDrawable) b.getBackground()).getColor());
		a.backFocusChangeListener.onFocusChange(b, false);
		// Losing focus sets the background to 0xfffe4407.
		assertEquals(0xfffe4407, ((ColorDrawable) b.getBackground()).getColor());
	}
}
