/*
 * Immutable message holding only the API method name, with no response data.
 */
package com.privolor.navigation.events;

/**
 * Posted when a list has loaded the response of this API method.
 */
public class ApiMethodEvent {
    public final String apiMethod;

    public ApiMethodEvent(String apiMethod) {
        this.apiMethod = apiMethod;
    }
}
