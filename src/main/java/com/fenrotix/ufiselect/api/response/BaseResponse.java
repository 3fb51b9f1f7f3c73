/*
 * Base of every API response type shown here. It holds a result code and a message, and only
 * ERR_SUCCESS counts as success. It maps each known error code to a localized string through the
 * application context. Since result starts at ERR_UNKNOWN, a response that is never filled in
 * reads as a failure, not as success.
 */
package com.fenrotix.ufiselect.api.response;

import com.fenrotix.common.UfiSelectApplication;
import com.fenrotix.ufiselect.R;

public class BaseResponse {

    public String message;
    /**
     * Defaults to ERR_UNKNOWN (-999), so isSuccess stays false until the int constructor or a
     * parser sets 0.
     */
    public int result = ERR_UNKNOWN;

    public static final int ERR_SUCCESS = 0;

    public static final int ERR_UNKNOWN = -999;
    public static final int ERR_CONNECT_SERVER = -998;

    public static final int ERR_CONNECT_SQL_DB_FAIL = -1;
    public static final int ERR_QUERY_DB_FAIL = -2;

    public static final int ERR_INVALID_ARGS = -3;
    public static final int ERR_TARGET_NOT_EXIST = -4;
    public static final int ERR_TARGET_EXIST = -5;

    public static final int ERR_HASH_ERROR = -6;
    public static final int ERR_NOT_SUPPORT = -7;
    public static final int ERR_PRIVACY_INVALID = -8;

    public BaseResponse() {

    }

    /**
     * Sets only result; message stays null.
     */
    public BaseResponse(int nErrCode) {

        result = nErrCode;
    }

    public boolean isSuccess() {
        return (result == ERR_SUCCESS);
    }

    /**
     * Builds {"response":{"result":N }} by hand, leaving message out. For example, a result of -3
     * gives {"response":{"result":-3 }}.
     */
    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"response\"");
        sb.append(":");
        sb.append("{");
        sb.append("\"result\"");
        sb.append(":");
        sb.append(result);
        sb.append(" ");
        sb.append("}");
        sb.append("}");

        return sb.toString();
    }

    /**
     * Looks up each known code's string resource through UfiSelectApplication's context, so that
     * context must be available. ERR_SUCCESS and any code without a case both return an empty
     * string. The message field is not consulted.
     */
    public String getErrorString() {
        String strResponse = "";
        switch (result) {
            case BaseResponse.ERR_UNKNOWN:
                strResponse = UfiSelectApplication.GetApplicationContext().getString(R.string.error_999);
                break;
            case BaseResponse.ERR_CONNECT_SERVER:
                strResponse = UfiSelectApplication.GetApplicationContext().getString(R.string.error_code_connect);
                break;
            case BaseResponse.ERR_CONNECT_SQL_DB_FAIL:
                strResponse = UfiSelectApplication.GetApplicationContext().getString(R.string.error_1);
                break;
            case BaseResponse.ERR_QUERY_DB_FAIL:
                strResponse = UfiSelectApplication.GetApplicationContext().getString(R.string.error_2);
                break;
            case BaseResponse.ERR_INVALID_ARGS:
                strResponse = UfiSelectApplication.GetApplicationContext().getString(R.string.error_3);
                break;
            case BaseResponse.ERR_TARGET_NOT_EXIST:
                strResponse = UfiSelectApplication.GetApplicationContext().getString(R.string.error_4);
                break;
            case BaseResponse.ERR_TARGET_EXIST:
                strResponse = UfiSelectApplication.GetApplicationContext().getString(R.string.error_5);
                break;
            case BaseResponse.ERR_HASH_ERROR:
                strResponse = UfiSelectApplication.GetApplicationContext().getString(R.string.error_6);
                break;
            case BaseResponse.ERR_NOT_SUPPORT:
                strResponse = UfiSelectApplication.GetApplicationContext().getString(R.string.error_7);
                break;
            case BaseResponse.ERR_PRIVACY_INVALID:
                strResponse = UfiSelectApplication.GetApplicationContext().getString(R.string.error_8);
                break;
            case BaseResponse.ERR_SUCCESS:
            default:
                break;
        }
        return strResponse;
    }
}
