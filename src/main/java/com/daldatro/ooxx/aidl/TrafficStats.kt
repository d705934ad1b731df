package com.daldatro.ooxx.aidl

import android.os.Parcel
import android.os.Parcelable

/**
 * One traffic report of the VPN service: rates in bytes per second, totals in bytes since the
 * connect. Written by hand as a Parcelable, since it crosses the binder in trafficUpdated.
 */
data class TrafficStats(
    val txRate: Long = 0L,
    val rxRate: Long = 0L,
    val txTotal: Long = 0L,
    val rxTotal: Long = 0L
) : Parcelable {
    private constructor(parcel: Parcel) :
            this(parcel.readLong(), parcel.readLong(), parcel.readLong(), parcel.readLong())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(txRate)
        parcel.writeLong(rxRate)
        parcel.writeLong(txTotal)
        parcel.writeLong(rxTotal)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TrafficStats> = object : Parcelable.Creator<TrafficStats> {
            override fun createFromParcel(parcel: Parcel) = TrafficStats(parcel)
            override fun newArray(size: Int): Array<TrafficStats?> = arrayOfNulls(size)
        }
    }
}
