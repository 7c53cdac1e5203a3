/** Stand-in for the SK store plugin's IapResponse (outside code not available here): a JSON answer. */
package com.skplanet.dodo;

import java.nio.charset.Charset;

public class IapResponse {
    private final byte[] content;

    public IapResponse(String content) {
        this.content = content.getBytes(Charset.forName("UTF-8"));
    }

    public String getContentToString() {
        return new String(content, Charset.forName("UTF-8"));
    }

    /** Length of the content in bytes. */
    public int getContentLength() {
        return content.length;
    }
}
