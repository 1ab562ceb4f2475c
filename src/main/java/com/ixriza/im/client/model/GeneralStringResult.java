/*
 * Adds a string payload to the success flag and error code of GeneralResult.
 */
package com.ixriza.im.client.model;

/** A result with a text, such as the new value of what was changed; it may be null. */
public class GeneralStringResult extends GeneralResult {
    public String result;
}
