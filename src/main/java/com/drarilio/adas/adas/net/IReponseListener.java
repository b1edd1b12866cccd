/*
 * Callbacks bracketing a request and reporting its typed Result or failure.
 */
package com.drarilio.adas.adas.net;

public interface IReponseListener <T>{
    void beforeRequest();
    void afterRequest();
    void onSuccess(Result<T> response);
    void onFail(String msg);
    void connectNetworkFail(String msg);
}
