/*
 * A ListItemResponse that also carries a categoryId, -1 until set.
 */
package com.fenrotix.ufiselect.api.response;

public class CategoryTagContentResponse extends ListItemResponse {

    public int categoryId = -1;
}
