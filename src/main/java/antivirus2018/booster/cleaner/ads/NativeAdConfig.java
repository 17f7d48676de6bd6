/*
 * Supplies the default AdController.AdHost settings for native ads. It finds the AdMob and
 * Facebook containers under the given root view and picks layouts and heights from the banner
 * flag. It returns fixed margins, paddings and colors, and its callbacks are empty hooks.
 * Subclasses such as the activities' ad configs override single getters.
 */
package antivirus2018.booster.cleaner.ads;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import antivirus2018.booster.cleaner.common.DensityUtil;
import antivirus2018.booster.cleaner.common.StringUtils;

import com.avasto.antivirus.R;

public class NativeAdConfig implements AdController.AdHost{

    private String fbKey;
    private String admobKey;
    protected boolean banner;
    private int admobType;
    private String tag;

    /**
     * The root view under which both ad containers are looked up on each call.
     */
    private View rootView;

    public NativeAdConfig(View rootView, String fbKey, String admobKey, int admobType, String tag, boolean banner){
        this.rootView = rootView;
        this.fbKey = fbKey;
        this.admobKey = admobKey;
        this.admobType = admobType;
        this.tag = tag;
        this.banner = banner;
    }

    @Override
    public FrameLayout getAdmobContainerView() {
        return (FrameLayout) rootView.findViewById(R.id.layout_admob);
    }

    @Override
    public LinearLayout getFbContainerView() {
        return (LinearLayout) rootView.findViewById(R.id.nativeAdContainer);
    }

    @Override
    public ImageView getSmallIconView(){
        return null;
    }

    /**
     * Banner configs use the banner layout; all others use the big result layout.
     */
    @Override
    public int getFbViewRes() {
        return banner ? R.layout.layout_facebook_ad_banner : R.layout.layout_facebook_ad_big_result;
    }

    @Override
    public int getAdmobViewRes(int width, boolean isAppInstall) {
        return isAppInstall ? R.layout.layout_admob_advanced_app_install_ad : R.layout.layout_admob_advanced_content_ad;
    }

    @Override
    public String getAdmobKey() {
        return admobKey;
    }

    @Override
    public String getFbKey() {
        return fbKey;
    }

    @Override
    public int getAdmobWidth() {
        return DensityUtil.getScreenWidth();
    }

    /**
     * A banner is 80 dp tall; any other ad is 250 dp.
     */
    @Override
    public int getAdmobHeight() {
        return banner ? DensityUtil.dp2Px(80) : DensityUtil.dp2Px(250);
    }

    @Override
    public int getAdViewMarginLeft() {
        return 0;
    }

    @Override
    public int getAdViewMarginRight() {
        return 0;
    }

    @Override
    public int getMediaViewPaddingLeft() {
        return DensityUtil.dp2Px(6);
    }

    @Override
    public int getMediaViewPaddingRight() {
        return DensityUtil.dp2Px(6);
    }

    /**
     * All four ad padding getters return -1; BatteryInstantAdConfig overrides the left and right
     * values with 16 dp.
     */
    @Override
    public int getAdViewPaddingLeft() {
        return -1;
    }

    @Override
    public int getAdViewPaddingRight() {
        return -1;
    }

    @Override
    public int getAdViewPaddingTop() {
        return -1;
    }

    @Override
    public int getAdViewPaddingBottom() {
        return -1;
    }

    @Override
    public int getMediaViewHeight() {
        return 0;
    }

    @Override
    public void onAdClicked(boolean clicked) {

    }

    @Override
    public boolean isBanner() {
        return banner;
    }

    /**
     * Returns true for every config, since no subclass shown overrides it.
     */
    @Override
    public boolean shouldLogClickTime() {
        return true;
    }

    /**
     * With no AdMob key, type 0 is reported whatever admobType was passed; with a key, the given
     * type is reported, for example 2 for the detail page.
     */
    @Override
    public int getAdmobType() {
        return StringUtils.isEmpty(admobKey) ? 0 : admobType;
    }

    @Override
    public void onAdShow() {

    }

    @Override
    public void onAdLoaded() {

    }

    @Override
    public void onRefreshClicked() {

    }

    @Override
    public int getBgColor() {
        return Color.WHITE;
    }

    @Override
    public Drawable getBgDrawable() {
        return null;
    }

}
