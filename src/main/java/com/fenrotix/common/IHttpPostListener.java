/*
 * Callback that receives the response string of an HTTP request.
 */
package com.fenrotix.common;

public interface IHttpPostListener {
	public void    onResponse(String response);
}
