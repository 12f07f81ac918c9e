package app.db.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class AppInfoEntity {

    /**
     * The constructor leaves rowId at 0, so Room assigns a new id when the row is inserted.
     */
    @PrimaryKey(autoGenerate = true)
    public long rowId;
    @ColumnInfo(name = "Type")
    public String type;
    @ColumnInfo(name = "PackageName")
    public String packageName;
    @ColumnInfo(name = "AppName")
    public String appName;
    @ColumnInfo(name = "VersionCode")
    public int versionCode;
    @ColumnInfo(name = "VersionName")
    public String versionName;
    @ColumnInfo(name = "FileLocate")
    public String fileLocation;
    @ColumnInfo(name = "MarsLeak")
    public String marsLeak;
    @ColumnInfo(name = "MarsPrivacyRiskLevel")
    public int marsPrivacyRiskLevel;
    /**
     * Arguments map in order to type, packageName, appName, versionCode, versionName,
     * fileLocation, marsLeak and marsPrivacyRiskLevel.
     */
    public AppInfoEntity(String t, String pn, String an, int vc, String vn, String fl, String mb, int mi){
        this.type = t;
        this.packageName = pn;
        this.appName = an;
        this.versionCode = vc;
        this.versionName = vn;
        this.fileLocation = fl;
        this.marsLeak = mb;
        this.marsPrivacyRiskLevel = mi;
    }
}
