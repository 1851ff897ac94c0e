/*
 * Receives the outcome of a request: either the response body as a string or the failure.
 */
package com.mitazo.api;

public interface IRequestCallBack {
	void onSuccess(String response);
	
	void onFailure(Throwable e);
}
