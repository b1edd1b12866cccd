/*
 * A ClientBase whose client ID is the fixed string "ft".
 */
package com.solteria.carkit.customer.app;


public class FTClient extends ClientBase {
    @Override
    public String clientID() {
        return "ft";
    }
}
