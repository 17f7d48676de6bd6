/*
 * Tests the password-recovery mail sent from the lock cover. Before each test, smtpPortFree()
 * checks that the app's configured SMTP port equals the test's port and is free on loopback. Tests
 * that expect delivery start a GreenMail SMTP server there with startSmtp(), and stopSmtp() stops
 * it afterwards. retrieveFromCover() drives the cover's menu, and waitForOutcome() polls the shown
 * dialogs until a progress dialog displays the success or failure panel.
 */
package antivirus2018.booster.cleaner.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import antivirus2018.booster.cleaner.view.dialog.EmailSetDialog;
import antivirus2018.booster.cleaner.view.dialog.LockerProgressDialog;

import com.avasto.antivirus.R;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import thirdparty.locker.util.LockerPrefs;
import thirdparty.locker.util.LockerSettings;

/**
 * The forgotten password, mailed from the cover to the recovery address. The mailer sends to the
 * SMTP port of the mail_smtp_port resource (3025 on 127.0.0.1), where the test runs GreenMail; the
 * tests fail when something else holds that port.
 */
public class RecoveryMailTest extends LockerTestBase {
	/**
	 * Must equal the mail_smtp_port string resource; smtpPortFree() asserts this before each test.
	 */
	private static final int SMTP_PORT = 3025;
	private GreenMail smtp;

	@Before public void smtpPortFree() throws Exception {
		assertEquals(String.valueOf(SMTP_PORT), app.getString(R.string.mail_smtp_port));
		boolean free;
		try {
			new ServerSocket(SMTP_PORT, 1, InetAddress.getByName("127.0.0.1")).close();
			free = true;
		} catch (java.io.IOException e) {
			free = false;
		}
		assertTrue("port " + SMTP_PORT + " is in use: stop the replacement server before the tests", free);
	}

	@After public void stopSmtp() {
		if (smtp != null) {
			smtp.stop();
		}
	}

	private void startSmtp() {
		ServerSetup setup = new ServerSetup(SMTP_PORT, "127.0.0.1", "smtp");
		// GreenMail waits up to 15000 ms for the server to come up during start().
		setup.setServerStartupTimeout(15000);
		smtp = new GreenMail(setup);
		smtp.start();
	}

	/** Opens the cover over the locked app and taps its "retrieve password" menu. */
	private void retrieveFromCover() throws Exception {
		View cover = coverOverLockedChat();
		// The retrieve entry sits behind the cover's more menu, so it must be visible after this
		// click before it is tapped.
		cover.findViewById(R.id.layout_app_lock_cover_more).performClick();
		View retrieve = cover.findViewById(R.id.layout_retrieve);
		assertEquals(View.VISIBLE, retrieve.getVisibility());
		retrieve.performClick();
	}

	private LockerProgressDialog waitForOutcome(final int panelId) throws Exception {
		// One-element array so the anonymous Callable can hand back the dialog it finds; if
		// several match, the last one in the shown list is kept.
		final LockerProgressDialog[] dialog = new LockerProgressDialog[1];
		waitFor("the mail outcome", new Callable<Boolean>() {
			@Override public Boolean call() {
				for (Dialog shown : ShadowDialog.getShownDialogs()) {
					// isShown() is true only when the panel and all its ancestors are visible, so
					// a dialog still on another panel doesn't count.
					if (shown instanceof LockerProgressDialog && shown.findViewById(panelId).isShown()) {
						dialog[0] = (LockerProgressDialog) shown;
					}
				}
				return dialog[0] != null;
			}
		});
		return dialog[0];
	}

	@Test public void forgottenPinIsMailedToTheRecoveryAddress() throws Exception {
		startSmtp();
		storePin("1234");
		new LockerPrefs(app).putString(R.string.pref_key_lock_emailaddr, "owner@example.com").apply();
		retrieveFromCover();

		// Blocks up to 10 s for one message, which must go to the stored address and contain the
		// PIN in its body.
		assertTrue(smtp.waitForIncomingEmail(10000, 1));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("owner@example.com", mail.getAllRecipients()[0].toString());
		assertTrue(GreenMailUtil.getBody(mail).contains("1234"));
		LockerProgressDialog dialog = waitForOutcome(R.id.layout_locker_email_send_success);
		assertEquals(app.getString(R.string.send_password_suc_tips, "own***@example.com"),
				((TextView) dialog.findViewById(R.id.tv_locker_dialog_email)).getText().toString());
		dialog.findViewById(R.id.set_security_email_Confirm).performClick();
		// Confirm on the success panel closes the dialog.
		assertFalse(dialog.isShowing());
	}

	@Test public void patternWithoutAddressAsksForItThenMailsThePicture() throws Exception {
		startSmtp();
		// Pattern mode with cells 0, 1, 2, 5 stored and no recovery address, so retrieving first
		// opens the address dialog.
		new LockerPrefs(app).put(R.string.pref_key_lock_mode, LockerSettings.MODE_PATTERN)
				.putString(R.string.pref_key_lock_pattern, "0125").apply();
		retrieveFromCover();

		// The address dialog is the latest one shown; both fields get the same address, and
		// Confirm then sends the mail.
		EmailSetDialog ask = (EmailSetDialog) latestDialog();
		assertTrue(ask.isShowing());
		((EditText) ask.findViewById(R.id.email_set_1st)).setText("kid@example.com");
		((EditText) ask.findViewById(R.id.email_set_2nd)).setText("kid@example.com");
		ask.findViewById(R.id.set_security_email_Confirm).performClick();

		assertTrue(smtp.waitForIncomingEmail(10000, 1));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("kid@example.com", mail.getAllRecipients()[0].toString());
		Multipart parts = (Multipart) mail.getContent();
		// The mail is multipart with two parts, and the second part is a PNG image.
		assertEquals(2, parts.getCount());
		assertTrue(parts.getBodyPart(1).isMimeType("image/png"));
		waitForOutcome(R.id.layout_locker_email_send_success);
	}

	@Test public void noMailServerShowsTheFailure() throws Exception {
		// No server is started here. The port was checked free before the test, so the send finds
		// nothing listening and the failure panel must appear.
		storePin("1234");
		new LockerPrefs(app).putString(R.string.pref_key_lock_emailaddr, "owner@example.com").apply();
		retrieveFromCover();
		waitForOutcome(R.id.layout_locker_email_send_fail);
	}
}
