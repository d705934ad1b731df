package com.daldatro.ooxx.aidl;

import com.daldatro.ooxx.aidl.TrafficStats;

/**
 * Reports from the VPN service to a bound client. state is an ordinal of BaseService.State;
 * profileId 0 stands for all traffic.
 */
oneway interface IShadowsocksServiceCallback {
    void stateChanged(int state, String profileName, String msg);
    void trafficUpdated(long profileId, in TrafficStats stats);
    void trafficPersisted(long profileId);
}
