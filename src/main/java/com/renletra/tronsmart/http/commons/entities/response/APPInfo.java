/*
 * Holds app version information. Each String getter returns "" instead of null, so callers and
 * getStrVal2Map always see a value for appType, updateContent and version.
 */
package com.renletra.tronsmart.http.commons.entities.response;

public class APPInfo {
    /**
     * The int and boolean fields default to 0 and false when no value is set, and their getters
     * return them unchanged.
     */
    public int number;
    public String version;
    public boolean forcedUpdate;
    public String appType;
    public String updateContent;

    public String getAppType() {
        return appType == null ? "" : appType;
    }

    public int getNumber() {
        return number;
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

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public void setForcedUpdate(boolean forcedUpdate) {
        this.forcedUpdate = forcedUpdate;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setUpdateContent(String updateContent) {
        this.updateContent = updateContent;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
