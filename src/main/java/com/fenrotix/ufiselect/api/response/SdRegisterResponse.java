/*
 * Adds a userId and two package-name strings, which start empty, plus three int status codes,
 * which start at 0.
 */
package com.fenrotix.ufiselect.api.response;

public class SdRegisterResponse extends BaseResponse {

    public String userId = "";
    public int bindStatus = 0;
    public int backgroundPlayStatus = 0;
    public int appUpdateMethod = 0;
    public String googlePlayForStandardPackage = "";
    public String googlePlayForLitePackage = "";

    public SdRegisterResponse() {

        super();
    }
}
