/*
 * Holds a page of ListItem entries together with paging state, and can turn a list back into the
 * response JSON shape.
 */
package com.fenrotix.ufiselect.api.response;

import com.fenrotix.ufiselect.api.data.ListItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListItemResponse extends BaseResponse {

    public ArrayList<ListItem> listItem = new ArrayList<ListItem>();
    public String nextPage = "";
    public boolean m_bHasNextPage = true; // whether a next page is available

    /**
     * Wraps the items as {"response":{"listItem":[...],"result":0}}. nextPage is placed at the
     * root, beside response, and only when it is non-null and non-empty. If a JSONException
     * occurs, ret stays empty, so callers get "" on failure.
     */
    public static String generateListItemString(ArrayList<ListItem> vListItem, String nextPage) {

        String ret = "";

        JSONObject jsonRoot = new JSONObject();
        JSONObject jsonResponse = new JSONObject();

        JSONArray jsonArray = new JSONArray();
        for (ListItem item : vListItem) {
            JSONObject jsonObj = new JSONObject(item.getJSONObject());
            jsonArray.put(jsonObj);
        }

        try {
            jsonResponse.put("listItem", jsonArray);
            jsonResponse.put("result", ERR_SUCCESS);
            jsonRoot.put("response", jsonResponse);
            if (nextPage != null && !nextPage.isEmpty()) {
                jsonRoot.put("nextPage", nextPage);
            }
            ret = jsonRoot.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }
}
