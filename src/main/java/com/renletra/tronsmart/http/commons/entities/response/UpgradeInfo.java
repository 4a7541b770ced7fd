/*
 * Holds an upgrade package description: version, notes, checksum, download location, size and a
 * forced flag. The String getters return "" for null, so a missing downloadUrl or md5 shows up as
 * an empty string rather than null.
 */
package com.renletra.tronsmart.http.commons.entities.response;

public class UpgradeInfo {
    public String version;
    public String updateContent;
    /**
     * The md5 value is kept exactly as received, and no code here computes or compares it.
     */
    public String md5;
    public String downloadUrl;
    public boolean forcedUpdate;
    /**
     * The size is stored as text, not as a number, so any arithmetic on it needs parsing first.
     */
    public String packageSize;

    public String getDownloadUrl() {
        return downloadUrl == null ? "" : downloadUrl;
    }

    public String getMd5() {
        return md5 == null ? "" : md5;
    }

    public String getPackageSize() {
        return packageSize == null ? "" : packageSize;
    }

    public String getUpdateContent() {
        return updateContent == null ? "" : updateContent;
    }

    public String getVersion() {
        return version == null ? "" : version;
    }

    public boolean isForcedUpdate() {
        return forcedUpdate;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setForcedUpdate(boolean forcedUpdate) {
        this.forcedUpdate = forcedUpdate;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setPackageSize(String packageSize) {
        this.packageSize = packageSize;
    }

    public void setUpdateContent(String updateContent) {
        this.updateContent = updateContent;
    }

    public void setVersion(String version) {
        this.version = version;
    }

}
