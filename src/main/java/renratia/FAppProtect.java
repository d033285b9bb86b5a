/*
 * Gates entry to the next activity behind an activation screen. onCreate reads flags from the
 * default SharedPreferences and calls enter at once when a permanent activation is stored or a
 * timed one is still within its period. Otherwise it shows a per-install machine id, a code field
 * and copy/activate buttons. A typed code goes through de and is split on "z"; its hex first part
 * must equal a value derived from the id. The confirm dialog then stores either the permanent flag
 * or the en-encrypted start time and duration, and calls enter.
 */
package renratia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class FAppProtect extends Activity {

	/**
	 * Added to half of id to form the value a code's first part must equal; set in onCreate before
	 * any click can read it.
	 */
	int key;

	/**
	 * Per-install machine id, -1 until onCreate loads or generates it.
	 */
	int id = -1;
	/**
	 * Holds stored ciphertext while reading, and later the activation start time as decimal text.
	 */
	String temp;
	Button enter;
	EditText edit;
	TextView tv;
	/**
	 * Masks each byte with 0xFF and pads it to two digits, so -1 gives "ff" and 10 gives "0a"; an
	 * empty array gives "".
	 */
	public static String byte2hex(byte[] b) { // 二进制转字符串
		String hs = "";
		String stmp = "";
		for (int n = 0; n < b.length; n++) {
			stmp = (java.lang.Integer.toHexString(b[n] & 0XFF));
			if (stmp.length() == 1)
				hs = hs + "0" + stmp;
			else
				hs = hs + stmp;

		}
		return hs.toUpperCase();
	}

	/**
	 * Any exception, including a failed decryption, is printed and turned into null, which callers
	 * treat as rejection.
	 */
	public static String de(String sSrc) {
		if (sSrc == null) {
			return null;
		}
		try {
			if ("Format2044153997"==null) {
				return null;
			}
			if ("Format2044153997".length()!=16) {
				return null;
			}
			byte[] raw = "Format2044153997".getBytes("ASCII");
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			byte[] encrypted1 = hex2byte(sSrc);
			try {
				byte[] original = cipher.doFinal(encrypted1);
				String originalString = new String(original);
				return originalString;
			} catch (Exception e) {
				System.out.println(e.toString());
				return null;
			}
		} catch (Exception ex) {
			System.out.println(ex.toString());
			return null;
		}
	}

	/**
	 * Returns lower-case hex that de accepts back through hex2byte; exceptions propagate, so
	 * callers wrap each call.
	 */
	public static String en(String sSrc) throws Exception {
		if ("Format2044153997"==null) {
			return null;
		}
		if ("Format2044153997".length()!=16) {
			return null;
		}
		byte[] raw = "Format2044153997".getBytes("ASCII");
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		byte[] encrypted = cipher.doFinal(sSrc.getBytes());
		return byte2hex(encrypted).toLowerCase();
	}

	/**
	 * Each unit takes the remainder of the larger one, so 90061000 ms gives 1 day, 1 hour, 1
	 * minute, 1 second.
	 */
	public static String formatDuring(long mss) {
		long days = mss / (1000 * 60 * 60 * 24);
		long hours = (mss % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
		long minutes = (mss % (1000 * 60 * 60)) / (1000 * 60);
		long seconds = (mss % (1000 * 60)) / 1000;
		return new StringBuffer().append(days + " 天 ").append(hours + " 小时 ")
				.append(minutes + " 分钟 ").append(seconds + " 秒 ").toString();
	}

	/**
	 * Returns null for null or odd-length input; a pair like "ff" parses to 255, and the cast
	 * wraps it to -1.
	 */
	public static byte[] hex2byte(String strhex) {
		if (strhex == null) {
			return null;
		}
		int l = strhex.length();
		if (l % 2 == 1) {
			return null;
		}
		byte[] b = new byte[l / 2];
		for (int i = 0; i != l / 2; i++) {
			b[i] = (byte) Integer.parseInt(strhex.substring(i * 2, i * 2 + 2),
					16);
		}
		return b;
	}

	void showDialog(String msg, DialogInterface.OnClickListener lis) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("温馨提示");
		b.setMessage(msg);
		b.setPositiveButton("确定", lis);
		b.show();
	}

	/**
	 * Resolves the target activity by name at run time; finish keeps back navigation from
	 * returning here.
	 */
	void enter() {
		Class<?> c;
		try {
			c = Class.forName("com.wxmeng.main.logind");
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
		Intent intent = new Intent(this, c);
		startActivity(intent);
		finish();
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		key = 51673676;
		super.onCreate(savedInstanceState);
		boolean vc;
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		vc=sp.getBoolean(
				"F1519891093729", false);
		boolean ug;
		ug=
				sp.getBoolean("F1519891106074",
				false);
		// A permanent activation skips every time check.
		if (ug) {
			enter();
			return;
		}

		temp = sp.getString("sss", "");
		Date cur = new Date();
		long intm = -1;
		long tm2 = -1;
		// A missing or undecryptable value makes parseLong throw, leaving intm at -1.
		try {
			intm = Long.parseLong(de(temp));
		} catch (Exception e) {
		}

		if (vc) {

			temp = sp.getString("ttt", "");
			try {
				tm2 = Long.parseLong(de(temp));
			} catch (Exception e) {
			}
			// Compares milliseconds elapsed since the stored start with the stored duration; start
			// 1000, now 5000 and duration 3600000 gives 4000 <= 3600000, so it enters.
			if (cur.getTime() - intm <= tm2) {
				enter();
				return;
			}
			showDialog("注册码已过期!",
					null);
			// On expiry the timed flag and both stored values are cleared, so the code prompt
			// below is shown.
			sp.edit().putBoolean(
					"F1519891093729", false).commit();
			sp.edit().putString("sss", "").commit();
			sp.edit().putString("ttt", "").commit();
		}

		id = sp.getInt("id", -1);
		if (id == -1) {
			// Yields 0..99999 and is stored until a timed activation resets it to -1, so the next
			// prompt gets a new id.
			id = (int) (Math.random() * 1000000000 % 100000);
			sp.edit().putInt("id", id).commit();
		}
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);

		AssetManager am = getAssets();
		InputStream in = null;
		try {
			in = am.open("background.jpg");
		} catch (IOException e) {
		}
		// The background asset is optional; without it the layout keeps its default background.
		if (in != null) {
			ll.setBackgroundDrawable(Drawable.createFromStream(in, ""));
		}

		tv = new TextView(this);
		tv.setTextSize(20);
		tv.setText("请输入激活码\n\n");
		tv.append("机器码:" + id);
		ll.addView(tv);

		edit = new EditText(this);
		ll.addView(edit);

		Button copyid = new Button(this);
		copyid.setText("复制机器码");
		copyid.setOnClickListener(new CopyIdListener());
		ll.addView(copyid);

		enter = new Button(this);
		enter.setText("激活");
		ll.addView(enter);
		// The listener keeps cur, the time onCreate ran, which becomes the stored start of a timed
		// activation.
		enter.setOnClickListener(new ActivateClickListener(sp, cur));

		setContentView(ll);
	}

	class CopyIdListener implements View.OnClickListener {
		private final FAppProtect activity = FAppProtect.this;
		CopyIdListener() {
		}
		public void onClick(View view) {
			ClipboardManager clipboard = (ClipboardManager) activity
					.getSystemService(CLIPBOARD_SERVICE);
			clipboard.setText(String.valueOf(activity.id));
			Toast.makeText(
					activity,
					String.valueOf(activity.id), 2000).show();
		}
	}

	class ActivateClickListener implements View.OnClickListener {
		private final FAppProtect activity = FAppProtect.this;
		private final Date date;
		private final SharedPreferences sp;

		ActivateClickListener(SharedPreferences p1, Date p2) {
			sp = p1;
			date = p2;
		}

		public void onClick(View p1) {
			// Integer division drops the odd bit; id 12345 gives 6172 + key = 51679848.
			int tid = activity.id / 2   + activity.key;
			String text = ((FAppProtect) activity).edit.getText()
					.toString();
			text = de(text);
			// An undecryptable code returns silently, leaving the button text unchanged.
			if (text == null)
				return;
			// Part 0 is the expected value in hex; an optional part 1 is the allowed duration in
			// milliseconds.
			String[] spt = text.split("z");
			int cid = -1;
			try {
				cid = Integer.parseInt(spt[0], 16);
			} catch (NumberFormatException e) {
				activity.enter.setText("激活失败，点击重试!");
				return;
			}
			if (cid == tid) {
				Toast.makeText(((FAppProtect) activity), "激活成功!", 2000).show();
				String ret = "软件使用无期限";
				if (spt.length > 1) {
					ret = new StringBuffer()
							.append("软件使用期:")
							.append(formatDuring(Long.parseLong(spt[1])))
							.toString();
				}
				showDialog(ret, new ConfirmDialogListener(spt, sp, date));
			} else {
				activity.enter.setText("激活失败，点击重试!");
			}
		}
		class ConfirmDialogListener implements DialogInterface.OnClickListener {
			private final ActivateClickListener clickListener = ActivateClickListener.this;
			private final Date date;
			final String[] spt;
			private final SharedPreferences sp;

			ConfirmDialogListener(String[] p2, SharedPreferences p3, Date p4) {
				spt = p2;
				sp = p3;
				date = p4;
			}

			public void onClick(DialogInterface p1, int p2) {
				// A duration part means a timed activation; without one, only the permanent flag
				// is set.
				if (spt.length > 1) {
					sp.edit().putBoolean(
							"F1519891093729", true).commit();
					try {
						// The duration is stored through en so onCreate can read it back through
						// de.
						sp.edit().putString("ttt",
								en(spt[1])).commit();
					} catch (Exception e) {
					}
					// Uses the Date captured in onCreate, not the click time, as the period's
					// start.
					clickListener.activity.temp = new StringBuffer().append("")
							.append(date.getTime()).toString();
					try {
						sp.edit()
								.putString(
										"sss",
										en(clickListener.activity.temp))
								.commit();

					} catch (Exception e) {
					}
					// Resetting id makes the next prompt, after expiry, generate a fresh machine
					// id.
					sp.edit().putInt("id", -1).commit();
				} else {
					sp.edit().putBoolean(
							"F1519891106074", true).commit();
				}
				clickListener.activity.enter();
			}
		}
	}
}
