/*
 * Adds a single payload of type T to BaseJson's flag and message.
 */
package com.renletra.tronsmart.http.commons.entities.response.base;

/**
 * An answer whose data is one object (or a string).
 */
public class BaseInfo<T> extends BaseJson {
    public T data;
}
