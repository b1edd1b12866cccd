/*
 * A ClientBase whose client ID is the fixed string "tzy".
 */
package com.solteria.carkit.customer.app;


public class TZYClient extends ClientBase {
    @Override
    public String clientID() {
        return "tzy";
    }
}
