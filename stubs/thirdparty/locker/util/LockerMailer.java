// Replacement for the lock-screen library's mailer: sends the forgotten PIN, or the pattern image,
// by SMTP (javax.mail) to the host and port of the mail_smtp_host / mail_smtp_port settings, on its
// own thread, then posts a StateHolder with the outcome on the EventBus.
package thirdparty.locker.util;

import android.content.Context;

import antivirus2018.booster.cleaner.model.event.StateHolder;

import com.avasto.antivirus.R;
import com.sun.mail.util.MailConnectException;

import java.io.File;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import de.greenrobot.event.EventBus;

public class LockerMailer {

    public static void sendEmail(String to, String password) {
        send(to, password, null);
    }

    public static void sendEmail(String to, File patternImage) {
        send(to, null, patternImage);
    }

    private static void send(final String to, final String password, final File patternImage) {
        final Context context = LockerPrefs.appContext;
        new Thread(new Runnable() {
            @Override
            public void run() {
                StateHolder.State state;
                try {
                    Properties props = new Properties();
                    props.put("mail.smtp.host", context.getString(R.string.mail_smtp_host));
                    props.put("mail.smtp.port", context.getString(R.string.mail_smtp_port));
                    MimeMessage message = new MimeMessage(Session.getInstance(props));
                    message.setFrom(new InternetAddress(context.getString(R.string.mail_from)));
                    message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
                    message.setSubject(context.getString(R.string.mail_subject), "UTF-8");
                    if (patternImage == null) {
                        message.setText(context.getString(R.string.mail_body_pin, password), "UTF-8");
                    } else {
                        MimeBodyPart text = new MimeBodyPart();
                        text.setText(context.getString(R.string.mail_body_pattern), "UTF-8");
                        MimeBodyPart image = new MimeBodyPart();
                        image.attachFile(patternImage, "image/png", null);
                        Multipart multipart = new MimeMultipart();
                        multipart.addBodyPart(text);
                        multipart.addBodyPart(image);
                        message.setContent(multipart);
                    }
                    Transport.send(message);
                    state = StateHolder.State.SUCCCESS;
                } catch (MessagingException e) {
                    Exception cause = e.getNextException();
                    state = e instanceof MailConnectException || cause instanceof ConnectException
                            || cause instanceof UnknownHostException
                            ? StateHolder.State.UNCONNECTED : StateHolder.State.FAIL;
                } catch (Exception e) {
                    state = StateHolder.State.FAIL;
                }
                EventBus.getDefault().post(new StateHolder(state));
            }
        }, "LockerMailer").start();
    }
}
