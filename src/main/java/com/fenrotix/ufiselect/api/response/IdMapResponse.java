/*
 * Adds an IdMap list that starts as an empty ArrayList.
 */
package com.fenrotix.ufiselect.api.response;

import com.fenrotix.ufiselect.api.data.IdMap;

import java.util.ArrayList;

public class IdMapResponse extends BaseResponse {

    public ArrayList<IdMap> listItem = new ArrayList<IdMap>();
}
