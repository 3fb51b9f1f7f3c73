/*
 * Adds a userId, empty by default, to BaseResponse's result and message.
 */
package com.fenrotix.ufiselect.api.response;

public class BindResponse extends BaseResponse {

    public String userId = "";

    public BindResponse() {

        super();
    }
}
