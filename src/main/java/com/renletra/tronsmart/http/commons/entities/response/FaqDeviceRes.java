/*
 * A plain holder: both public String fields stay null until assigned.
 */
package com.renletra.tronsmart.http.commons.entities.response;

/**
 * A device that has FAQs: model is sent back as the FAQ query's DeviceModel, name is shown.
 */
public class FaqDeviceRes {
    public String model;
    public String name;
}
