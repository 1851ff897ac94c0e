/*
 * Request contract for GET, and for POST, PUT and DELETE with a string body, with results
 * delivered through an IRequestCallBack.
 */
package com.mitazo.api;

public interface IRequestManager {

    public void get(String url, IRequestCallBack callback);

    public void post(String url, String body, IRequestCallBack callback);

    public void put(String url, String body, IRequestCallBack callback);

    public void delete(String url, String body, IRequestCallBack callback);

}
