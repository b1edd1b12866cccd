package com.drarilio.adas.adas.net;

/**
 * Answer of one network request, handed to IReponseListener.onSuccess.
 */
public class Result<T> {
}
