package antivirus2018.booster.cleaner.common;

import java.util.Arrays;
import java.util.List;

public class AppFilterList {
    /**
     * Apps that hold private messages or photos, recommended first for the app locker.
     */
    public static final List<String> recommendedLockerApps = Arrays.asList(
            "com.whatsapp", "com.facebook.katana", "com.facebook.orca", "com.instagram.android",
            "com.snapchat.android", "com.twitter.android", "org.telegram.messenger", "jp.naver.line.android",
            "com.tencent.mm", "com.skype.raider", "com.viber.voip", "com.google.android.gm",
            "com.google.android.apps.photos", "com.android.gallery3d", "com.android.mms",
            "com.google.android.apps.messaging", "com.android.contacts", "com.android.vending");

    /**
     * Heights in pixels that MainActivity measures for the home tabs: the card stub under each tab's header,
     * and the least height of the card list below it.
     */
    public static int cardStubHeight;
    public static int cardWrapperMinHeight;
}
