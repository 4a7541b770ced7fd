/*
 * Question and answer are plain public Strings, null until assigned, and nothing else travels.
 */
package com.renletra.tronsmart.http.commons.entities.response;

import java.io.Serializable;

/**
 * Serializable because it travels in an Intent. The answer is HTML.
 */
public class FaqEntity implements Serializable {
    public String question;
    public String answer;
}
