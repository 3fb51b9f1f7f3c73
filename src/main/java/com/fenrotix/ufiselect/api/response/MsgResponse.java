/*
 * Adds a Msg list that starts as an empty ArrayList.
 */
package com.fenrotix.ufiselect.api.response;

import com.fenrotix.ufiselect.api.data.Msg;

import java.util.ArrayList;
import java.util.List;

public class MsgResponse extends BaseResponse {

    public List<Msg> listItem = new ArrayList<Msg>();
}
