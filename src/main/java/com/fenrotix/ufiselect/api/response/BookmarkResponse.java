/*
 * Adds a single Bookmark, created empty at construction, and a nextPage string.
 */
package com.fenrotix.ufiselect.api.response;

import com.fenrotix.ufiselect.api.data.Bookmark;

public class BookmarkResponse extends BaseResponse {

    public Bookmark bookmarkinfo = new Bookmark();
    public String nextPage = "";
}
