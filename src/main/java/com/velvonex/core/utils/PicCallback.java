/*
 * Callback that receives a response body as raw bytes or an IOException.
 */
package com.velvonex.core.utils;

import java.io.IOException;

public interface PicCallback {
    void onResponse(byte[] content);

    void onFailure(IOException e);
}
