package antivirus2018.booster.cleaner.security;

import org.junit.Before;
import org.robolectric.shadows.ShadowLog;

public class DbgH12bSecTest extends SecurityScanTest {
    @Before public void logs() { ShadowLog.stream = System.out; }
}
