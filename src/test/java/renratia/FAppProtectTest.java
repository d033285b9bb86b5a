/*
 * Tests the activation gate that the launcher intent opens ahead of the guarded app, under
 * Robolectric. Each test drives FAppProtect and checks the screen it builds, the clicks on that
 * screen and the default shared preferences it shares with the test. A successful activation is
 * simulated by calling the confirm dialog's listener directly. The tests then check whether the
 * next launch goes straight on to the app or asks for a code again.
 */
package renratia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FAppProtectTest {

	/**
	 * These are the same default preferences the activity reads and writes, so a test can inspect
	 * the machine code, the activation flags and the stored period.
	 */
	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	FAppProtect launch() {
		Intent i = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.wxmeng.main");
		// The launcher intent for the guarded package resolves to FAppProtect, so every launch
		// must pass through the gate before reaching logind.
		assertEquals("renratia.FAppProtect", i.getComponent().getClassName());
		return Robolectric.buildActivity(FAppProtect.class, i).setup().get();
	}

	LinearLayout screen(FAppProtect a) {
		// Takes the first child of the content frame, which is the layout the activity set as its
		// content view.
		return (LinearLayout) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	String text(LinearLayout ll, int i) {
		return ((TextView) ll.getChildAt(i)).getText().toString();
	}

	// the success dialog's OK, called with the parts that an activation code carries
	void confirm(FAppProtect a, Date start, String... parts) {
		// Builds the listeners the way a decoded code would, which avoids having to produce a real
		// encoded code; passing null for the dialog assumes onClick never uses it.
		a.new ActivateClickListener(sp, start).new ConfirmDialogListener(parts, sp, start).onClick(null, 0);
	}

	void assertEntered(Activity a) {
		// Entering means logind was started and the gate is finishing, so Back does not return to
		// the code screen.
		assertEquals("com.wxmeng.main.logind", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void firstLaunchShowsMachineCodeOnBackground() {
		LinearLayout ll = screen(launch());
		int id = sp.getInt("id", -1);
		assertNotEquals(-1, id);
		assertEquals("请输入激活码\n\n机器码:" + id, text(ll, 0));
		assertTrue(ll.getChildAt(1) instanceof EditText);
		assertEquals("复制机器码", text(ll, 2));
		assertEquals("激活", text(ll, 3));
		assertNotNull(ll.getBackground());
		// A second launch shows the same text, so the machine code is kept in preferences rather
		// than drawn again.
		assertEquals(text(ll, 0), text(screen(launch()), 0));
	}

	@Test
	public void copyPutsMachineCodeOnClipboardAndToast() {
		FAppProtect a = launch();
		screen(a).getChildAt(2).performClick();
		ClipboardManager cm = (ClipboardManager) a.getSystemService(Activity.CLIPBOARD_SERVICE);
		assertEquals("" + a.id, cm.getText().toString());
		assertEquals("" + a.id, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wrongCodesDoNotActivate() throws Exception {
		FAppProtect a = launch();
		a.edit.setText("zz");
		a.enter.performClick();
		// "zz" leaves the button label unchanged, while the empty and en("0") codes below switch
		// it to the failure text.
		assertEquals("激活", a.enter.getText().toString());
		a.edit.setText("");
		a.enter.performClick();
		assertEquals("激活失败，点击重试!", a.enter.getText().toString());
		// The label is reset so that the next check reflects only the en("0") attempt.
		a.enter.setText("激活");
		a.edit.setText(FAppProtect.en("0"));
		a.enter.performClick();
		assertEquals("激活失败，点击重试!", a.enter.getText().toString());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void activatedForGoodEntersAppAtEachLaunch() {
		FAppProtect a = launch();
		confirm(a, new Date(), "1");
		assertTrue(sp.getBoolean("F1519891106074", false));
		assertEntered(a);
		assertEntered(launch());
	}

	@Test
	public void activatedForPeriodEntersAppInsideIt() {
		// 93784000 ms is 86400000 (1 day) + 7200000 (2 h) + 180000 (3 min) + 4000 (4 s).
		assertEquals("1 天 2 小时 3 分钟 4 秒 ", FAppProtect.formatDuring(93784000));
		FAppProtect a = launch();
		confirm(a, new Date(), "1", "3600000");
		assertTrue(sp.getBoolean("F1519891093729", false));
		assertEquals("3600000", FAppProtect.de(sp.getString("ttt", "")));
		assertNotEquals("", sp.getString("sss", ""));
		// After a timed activation, the stored id is set to -1.
		assertEquals(-1, sp.getInt("id", 0));
		assertEntered(a);
		assertEntered(launch());
	}

	@Test
	public void pastPeriodClearsActivationAndAsksAgain() throws Exception {
		FAppProtect a = launch();
		confirm(a, new Date(), "1", "1");
		// The period was 1 ms, so waiting 5 ms guarantees it has passed before the next launch.
		Thread.sleep(5);
		LinearLayout ll = screen(launch());
		assertEquals("注册码已过期!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(sp.getBoolean("F1519891093729", true));
		assertEquals("", sp.getString("sss", null) + sp.getString("ttt", null));
		assertNotEquals(-1, sp.getInt("id", -1));
		assertEquals("请输入激活码\n\n机器码:" + sp.getInt("id", -1), text(ll, 0));
	}
}
