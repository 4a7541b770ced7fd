/*
 * Adds a typed list to BaseJson's flag and message; data starts null.
 */
package com.renletra.tronsmart.http.commons.entities.response.base;

import java.util.List;

/**
 * An answer whose data is a list.
 */
public class BaseArrayInfo<T> extends BaseJson {
    public List<T> data;
}
