/*
 * Sets one OkHttp request header to headerVal followed by value, replacing earlier values.
 */
package io.prirelin;

import okhttp3.Request;

public abstract class HeaderHelper {
    /**
     * Appending changes the caller's headerVal, so reusing it repeats the value.
     */
    public static Request.Builder addHeader(StringBuilder headerVal, String value, Request.Builder headerBuilder, String key) {
        return headerBuilder.header(key, headerVal.append(value).toString());
    }
}
