package com.daldatro.ooxx.aidl;

import com.daldatro.ooxx.aidl.IShadowsocksServiceCallback;

/**
 * The VPN service as its clients see it. getState returns an ordinal of BaseService.State.
 */
interface IShadowsocksService {
    int getState();

    void registerCallback(IShadowsocksServiceCallback cb);
    void startListeningForBandwidth(IShadowsocksServiceCallback cb, long timeout);
    oneway void stopListeningForBandwidth(IShadowsocksServiceCallback cb);
    oneway void unregisterCallback(IShadowsocksServiceCallback cb);
}
