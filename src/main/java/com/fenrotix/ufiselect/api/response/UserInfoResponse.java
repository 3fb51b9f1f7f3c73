/*
 * Adds a User record, created with its default fields at construction.
 */
package com.fenrotix.ufiselect.api.response;

import com.fenrotix.ufiselect.api.data.User;

public class UserInfoResponse extends BaseResponse {

    public User userInfo = new User();
}
