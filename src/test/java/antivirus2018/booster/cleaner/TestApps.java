package antivirus2018.booster.cleaner;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.robolectric.RuntimeEnvironment;

/** Apps installed on the test's phone, as its package manager then lists them. */
public final class TestApps {
	private TestApps() {
	}

	public static void install(String pkg, String label, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = flags;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Installs a user app whose APK, written to apk, holds the given text; returns the APK's MD5. */
	public static String installApk(String pkg, File apk, String apkText) throws Exception {
		byte[] bytes = apkText.getBytes(StandardCharsets.UTF_8);
		Files.write(apk.toPath(), bytes);
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
	}
}
