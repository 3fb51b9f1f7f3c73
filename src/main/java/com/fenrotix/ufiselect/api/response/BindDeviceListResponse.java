/*
 * Adds a BindItem list to BaseResponse; the list starts null, not empty.
 */
package com.fenrotix.ufiselect.api.response;

import com.fenrotix.ufiselect.api.data.BindItem;

import java.util.ArrayList;

public class BindDeviceListResponse extends BaseResponse {

    public ArrayList<BindItem> listItem;
}
