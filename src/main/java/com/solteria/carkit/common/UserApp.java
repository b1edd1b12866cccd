package com.solteria.carkit.common;

/**
 * A user record of the web service, sent and parsed as JSON (Gson). No caller reads a field.
 */
public class UserApp {

}
