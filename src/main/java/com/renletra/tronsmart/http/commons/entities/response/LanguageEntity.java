/*
 * Describes one language record: names in several forms, codes, culture, audit fields and a state.
 * Each String getter turns null into "", so reading a String field never yields null, while the
 * setters store values exactly as given, null included.
 */
package com.renletra.tronsmart.http.commons.entities.response;

public class LanguageEntity {
    /**
     * When this is parsed with Gson, as HttpCallBack does, JSON keys map to these field names.
     */
    public String cnName;
    public String createBy;
    public String createTime;
    public String culture;
    public String editBy;
    public String editTime;
    public String enName;
    /**
     * This is the only numeric field, so an unset id reads as 0, and getId returns it as is with
     * no null case.
     */
    public int id;
    public String languageCode;
    public String name;
    public String nativeName;
    /**
     * State is kept as a String here, unlike the int state in OTARequest.
     */
    public String state;

    public String getCnName() {
        return cnName == null ? "" : cnName;
    }

    public String getCreateBy() {
        return createBy == null ? "" : createBy;
    }

    public String getCreateTime() {
        return createTime == null ? "" : createTime;
    }

    public String getCulture() {
        return culture == null ? "" : culture;
    }

    public String getEditBy() {
        return editBy == null ? "" : editBy;
    }

    public String getEditTime() {
        return editTime == null ? "" : editTime;
    }

    public String getEnName() {
        return enName == null ? "" : enName;
    }

    public int getId() {
        return id;
    }

    public String getLanguageCode() {
        return languageCode == null ? "" : languageCode;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public String getNativeName() {
        return nativeName == null ? "" : nativeName;
    }

    public String getState() {
        return state == null ? "" : state;
    }

    /**
     * A setter may store null here, and getCnName still returns "" afterwards.
     */
    public void setCnName(String cnName) {
        this.cnName = cnName;
    }

    public void setCreateBy(String createBy) {
        this.createBy = createBy;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setCulture(String culture) {
        this.culture = culture;
    }

    public void setEditBy(String editBy) {
        this.editBy = editBy;
    }

    public void setEditTime(String editTime) {
        this.editTime = editTime;
    }

    public void setEnName(String enName) {
        this.enName = enName;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNativeName(String nativeName) {
        this.nativeName = nativeName;
    }

    public void setState(String state) {
        this.state = state;
    }
}
