/* Stand-in for Fast Android Networking's request builder (see AndroidNetworking). */
package com.androidnetworking.common;

public interface RequestBuilder {
    RequestBuilder addHeaders(String key, String value);
}
