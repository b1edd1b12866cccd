/*
 * Abstract factory whose implementations build a ClientBase subclass from its Class.
 */
package com.solteria.carkit.customer.app;


public abstract class ClientBaseFactory {
    public abstract <T extends ClientBase> T createClient(Class<T> clazz);
}
