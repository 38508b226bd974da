/*
 * Contract for turning a session's packet header or packet body into a ResponseInfo.
 */
package com.cyvolio.fastpass.transit;

import com.cyvolio.fastpass.transit.NSocketListener.ResponseInfo;

public interface IPacketHandler {
    public ResponseInfo processHeader(String sessionId, String header);
    public ResponseInfo processBody(String sessionId, byte[] data);
}
