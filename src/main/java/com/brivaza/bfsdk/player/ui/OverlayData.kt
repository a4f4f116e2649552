/*
 * Carries an optional overlay message and a loading flag through an Android Parcel, and the
 * CREATOR companion rebuilds it through the parcel constructor.
 */
package com.brivaza.bfsdk.player.ui

import android.os.Parcel
import android.os.Parcelable

data class OverlayData(val message: String?, val isLoading: Boolean):
    Parcelable {
    /**
     * Reads the fields in the order writeToParcel wrote them, string first; any nonzero byte means
     * loading.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readByte() != 0.toByte()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(message)
        parcel.writeByte(if (isLoading) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OverlayData> {
        override fun createFromParcel(parcel: Parcel): OverlayData {
            return OverlayData(parcel)
        }

        override fun newArray(size: Int): Array<OverlayData?> {
            return arrayOfNulls(size)
        }
    }
}
