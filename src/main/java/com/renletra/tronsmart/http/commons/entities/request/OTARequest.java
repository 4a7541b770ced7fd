/*
 * Holds the fields of an OTA report request body. Field initializers and both constructors fill
 * the device- and phone-derived values from DeviceUtils and LocationUtils using App's context.
 * Callers supply the product name, log content and state, and the longer constructor also takes
 * source and target firmware versions. Getters and setters expose every field except clientType,
 * which has neither.
 */
package com.renletra.tronsmart.http.commons.entities.request;

import com.renletra.tronsmart.utils.LocationUtils;
import com.renletra.tronsmart.utils.DeviceUtils;

import com.renletra.tronsmart.App;

public class OTARequest {


    /**
     * This field has no getter, and HttpHelper.getStrVal2Map reads only getters, so a map built
     * from this object never contains it.
     */
    public int clientType =0;
    /**
     * Field initializers run before either constructor body, so App's context must already be
     * available whenever an OTARequest is created.
     */
    public String deviceSecretId = DeviceUtils.getDeviceId(App.getContext());
    public String appVserio = LocationUtils.getAppVersion(App.getContext());
    public String sourceFirmwareVersion;
    public String targetFirmwareVersion;
    public String systemInfo;
    public String productionName;
    public String phoneModel;
    public String logContent;
    public String serialNumber;
    public int state;

    /**
     * This constructor leaves sourceFirmwareVersion and targetFirmwareVersion null, so their
     * getters return null and getStrVal2Map leaves them out of its map.
     */
    public OTARequest(String productionName, String logContent, int state) {

        this.systemInfo = LocationUtils.getSystemInfo();
        this.productionName = productionName;
        this.phoneModel = LocationUtils.getPhoneModel();
        this.logContent = logContent;
        // This is the same call as the deviceSecretId initializer, so both fields start out equal
        // unless a setter later changes one of them.
        this.serialNumber = DeviceUtils.getDeviceId(App.getContext());
        this.state = state;
    }

    public OTARequest(String sourceFirmwareVersion, String targetFirmwareVersion,
                      String productionName, String logContent, String appVserio , int state) {
        this.sourceFirmwareVersion = sourceFirmwareVersion;
        this.targetFirmwareVersion = targetFirmwareVersion;
        this.systemInfo = LocationUtils.getSystemInfo();
        this.productionName = productionName;
        this.phoneModel = LocationUtils.getPhoneModel();
        this.logContent = logContent;
        this.serialNumber = DeviceUtils.getDeviceId(App.getContext());
        this.state = state;
    }

    public String getAppVserio() {
        return appVserio;
    }

    public String getDeviceSecretId() {
        return deviceSecretId;
    }

    public String getLogContent() {
        return logContent;
    }

    public String getPhoneModel() {
        return phoneModel;
    }

    public String getProductionName() {
        return productionName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getSourceFirmwareVersion() {
        return sourceFirmwareVersion;
    }

    /**
     * Reflection boxes this int to Integer, so getStrVal2Map turns a state of 0 into the entry
     * state → "0".
     */
    public int getState() {
        return state;
    }

    public String getSystemInfo() {
        return systemInfo;
    }

    public String getTargetFirmwareVersion() {
        return targetFirmwareVersion;
    }

    public void setAppVserio(String appVserio) {
        this.appVserio = appVserio;
    }

    public void setDeviceSecretId(String deviceSecretId) {
        this.deviceSecretId = deviceSecretId;
    }

    public void setLogContent(String logContent) {
        this.logContent = logContent;
    }

    public void setPhoneModel(String phoneModel) {
        this.phoneModel = phoneModel;
    }

    public void setProductionName(String productionName) {
        this.productionName = productionName;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setSourceFirmwareVersion(String sourceFirmwareVersion) {
        this.sourceFirmwareVersion = sourceFirmwareVersion;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setSystemInfo(String systemInfo) {
        this.systemInfo = systemInfo;
    }

    public void setTargetFirmwareVersion(String targetFirmwareVersion) {
        this.targetFirmwareVersion = targetFirmwareVersion;
    }
}
