/*
 * Adds a shortenerUrl string to BaseResponse; it stays null until set.
 */
package com.fenrotix.ufiselect.api.response;

public class ShortenerURLResponse extends BaseResponse{
    public String shortenerUrl;
}
