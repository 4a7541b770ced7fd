/*
 * A plain holder; data covers this page only, so its size may be below total.
 */
package com.renletra.tronsmart.http.commons.entities.response;

import java.util.List;

/**
 * One page of FAQ entries and the number of entries in all pages.
 */
public class FaqRes {
    public List<FaqEntity> data;
    public int total;
}
