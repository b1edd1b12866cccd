/*
 * A ClientBase whose client ID is the fixed string "syn".
 */
package com.solteria.carkit.customer.app;


public class SYNClient extends ClientBase {
    @Override
    public String clientID() {
        return "syn";
    }
}
