/*
 * Callback that receives a response body as text or an IOException.
 */
package com.velvonex.core.utils;

import java.io.IOException;

public interface BCallback {
    void onResponse(String content);

    void onFailure(IOException e);
}
