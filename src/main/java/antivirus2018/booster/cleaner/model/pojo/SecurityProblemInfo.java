/*
 * ActiveAndroid row in the security_problem table that also serves as a serializable in-memory
 * record of one flagged app. Only packageName, virusName and subType carry @Column, so only they
 * are written to the table. The rest, including type, ignored and flagged, live only on the
 * object. createFromAppInfo copies a PkgVerdict into a new instance, leaving title and description
 * empty and ignored and flagged false.
 */
package antivirus2018.booster.cleaner.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import com.c.a.b.PkgVerdict;
import com.c.a.b.LegitState;

import java.io.Serializable;

/**
 * 安全问题信息 (ignore和flagged为自定信息)
 *
 */
@Table(name = "security_problem")
public class SecurityProblemInfo extends Model implements Serializable {

    @Column(name = "packageName", notNull = true)
    public String packageName = "";

    public String apkPath = "";

    @Column(name = "virusName")
    public String virusName = "";

    public String title = "";

    public String description = "";

    public String[] summary;

    public int score;

    @Column(name = "subType")
    public int subType;

    public int type;

    public LegitState legitState;

    public boolean ignored;

    public boolean flagged;

    public String md5 = "";

    public String category = "";

    /**
     * The caller supplies type and subType; every other copied value comes straight from the
     * verdict's getters.
     */
    public static SecurityProblemInfo createFromAppInfo(PkgVerdict appInfo, int type, int subType) {
        SecurityProblemInfo secInfo = new SecurityProblemInfo();
        secInfo.packageName = appInfo.getPackageName();
        secInfo.apkPath = appInfo.getApkPath();
        secInfo.virusName = appInfo.getVirusNameInCloud();
        secInfo.score = appInfo.getScore();
        secInfo.type = type;
        secInfo.subType = subType;
        secInfo.legitState = appInfo.getLegitState();
        secInfo.summary = appInfo.getSummary();
        secInfo.category = appInfo.getCategory();
        secInfo.md5 = appInfo.getMd5();
        return secInfo;
    }
}
