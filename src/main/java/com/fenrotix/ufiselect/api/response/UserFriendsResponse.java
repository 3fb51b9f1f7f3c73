/*
 * Adds two ListItem lists, followsItem and followedItem, both starting as empty ArrayLists rather
 * than null.
 */
package com.fenrotix.ufiselect.api.response;

import com.fenrotix.ufiselect.api.data.ListItem;

import java.util.ArrayList;
import java.util.List;

public class UserFriendsResponse extends BaseResponse {

    public List<ListItem> followsItem = new ArrayList<ListItem>();
    public List<ListItem> followedItem = new ArrayList<ListItem>();
}
