// Stand-in for Play services' Status and CommonStatusCodes (play-services-basement), the members
// this library calls.
package com.google.android.gms.common.api

import android.os.Parcel
import android.os.Parcelable

/** The outcome that Play services puts in its broadcasts. */
class Status(val statusCode: Int) : Parcelable {
    override fun describeContents() = 0

    /**
     * Only the code is parcelled and no CREATOR reads it back, unlike Play services' Status.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeInt(statusCode)
}

object CommonStatusCodes {
    const val SUCCESS = 0
}
