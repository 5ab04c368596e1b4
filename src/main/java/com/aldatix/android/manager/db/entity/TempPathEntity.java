/*
 * Holds one row of the temp_path table: an id, the package name and version code the temporary
 * file belongs to, an external-storage flag, the file name and a date. The flag is kept as the DB
 * int constant and is read back only through isExternal, as a boolean.
 */
package com.aldatix.android.manager.db.entity;

import com.aldatix.android.manager.db.DBConstants;

/**
 * temp_path テーブルの1行
 */
public class TempPathEntity {

    private long id = 0;
    private String packageName = null;
    private int versionCode = 0;
    /** DBConstants.TempPath.EX_TRUE または EX_FALSE */
    private int external = DBConstants.TempPath.EX_FALSE;
    private String fileName = null;
    private long date = 0;

    public long getId() {
        return this.id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public void setPackageName(final String packageName) {
        this.packageName = packageName;
    }

    public void setVersionCode(final int versionCode) {
        this.versionCode = versionCode;
    }

    public void setExternal(final int external) {
        this.external = external;
    }

    /**
     * 外部ストレージのファイルかどうか
     */
    public boolean isExternal() {
        // Only EX_TRUE counts as external, so any other int, including the EX_FALSE default, reads
        // as internal storage.
        return this.external == DBConstants.TempPath.EX_TRUE;
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    public void setDate(final long date) {
        this.date = date;
    }
}
