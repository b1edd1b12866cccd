/*
 * A ClientBase whose client ID is the fixed string "cmx".
 */
package com.solteria.carkit.customer.app;


public class CMXClient extends ClientBase {
    @Override
    public String clientID() {
        return "cmx";
    }
}
