/*
 * The success flag and message live in public fields and are also read through the getters;
 * isSuccess is false until set.
 */
package com.renletra.tronsmart.http.commons.entities.response.base;

/**
 * Envelope of every server answer: {"isSuccess":..,"msg":..,"data":..}.
 */
public class BaseJson {
    public boolean isSuccess;
    public String msg;

    public boolean isSuccess() {
        return isSuccess;
    }

    public String getMsg() {
        return msg;
    }
}
