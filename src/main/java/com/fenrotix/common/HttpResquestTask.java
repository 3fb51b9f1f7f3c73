/*
 * Runs one HTTP request off the UI thread and hands the body to an IHttpPostListener.
 * doInBackground stores the status code in a field that onPostExecute checks later. A non-OK GET
 * status, or a missing or empty body, is replaced with the BaseResponse ERR_UNKNOWN string before
 * the listener sees it.
 */
package com.fenrotix.common;

import android.os.AsyncTask;

import com.fenrotix.ufiselect.api.response.BaseResponse;
import com.github.kevinsawicki.http.HttpRequest;

import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

public class HttpResquestTask extends AsyncTask<String, Void, String> {
    private static final String TAG             		   	  		 	 = "HttpsPostTask";
    private static final int HTTP_TIMEOUT = 5 * 1000 ; // 5 seconds
    private IHttpPostListener m_IHttpPostListener             			 = null;
        
    /**
     * Only the GET branch updates this, so a POST always passes the status check in onPostExecute.
     */
    private int m_nReturnCode = HttpURLConnection.HTTP_OK;
    
    
	public HttpResquestTask (IHttpPostListener listener) {
		super();
		m_IHttpPostListener = listener;
	}	
	
    @Override
    protected String doInBackground(String... params) {
        if (isCancelled()) {
            return null;
        }
        
        // params[0] is the URL and params[1] the method; any value other than "GET" is sent as a
        // POST with params[2] as the body.
        String s = null;

        // HTTP GET            
        if (params[1].equals("GET")){
     		try {
					Debug.d(TAG, "HttpRequestTask GET url=" + params[0]);
     				HttpRequest request = HttpRequest.get(params[0]);
                    request.connectTimeout(HTTP_TIMEOUT);
     				s = request.body();
     				m_nReturnCode = request.code();
     			} catch (Exception e) {
     				// An exception leaves s null, and onPostExecute turns that into the error
     				// response.
     				Debug.e(TAG, "Exception", e);
     			}
  		}
  		else {
        	// HTTP POST
     		try {
    			HttpRequest request = HttpRequest.post(params[0]);
				s = request.send(params [2]).body();
    			} catch (Exception e) {
    				Debug.e(TAG, "Exception", e);
    			}    		
        }             

        return s;
    }

    @Override
    protected void onPreExecute() {
        // Stub.
    }

    @Override
    protected void onCancelled() {
        // Stub.
    }

    @Override
    protected void onPostExecute(String response) {
        if (isCancelled()) {
            return;
        }
        
        // GET failed with a non-OK status code
        if (m_nReturnCode != HttpsURLConnection.HTTP_OK) {
        	response = new BaseResponse(BaseResponse.ERR_UNKNOWN).toString();
        }

        // Log the result if there is one
        if ((response != null) && (!response.isEmpty())) {
        	Debug.d(TAG, response);
        }
        else {
        	// Provide BaseResponse
    		// If response is empty
    		response = new BaseResponse(BaseResponse.ERR_UNKNOWN).toString();    		
         }
        // With a null listener the result is simply dropped.
        if (m_IHttpPostListener != null) {
        	m_IHttpPostListener.onResponse(response);
        }
    }  

}
