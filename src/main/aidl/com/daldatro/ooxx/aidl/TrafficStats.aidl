package com.daldatro.ooxx.aidl;

parcelable TrafficStats;
