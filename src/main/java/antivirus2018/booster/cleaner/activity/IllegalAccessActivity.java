package antivirus2018.booster.cleaner.activity;

/**
 * Adds nothing to BaseActivity. All of its behaviour comes from the base class.
 */
public class IllegalAccessActivity extends BaseActivity {
}
