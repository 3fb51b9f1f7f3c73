/*
 * Adds a list of Bookmark entries that starts as an empty ArrayList rather than null.
 */
package com.fenrotix.ufiselect.api.response;

import com.fenrotix.ufiselect.api.data.Bookmark;

import java.util.ArrayList;
import java.util.List;

public class BookmarkListResponse extends BaseResponse {

    public List<Bookmark> listItem = new ArrayList<Bookmark>();
}
