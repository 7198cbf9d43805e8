package im.arena.realtimedata.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/**
 * The event as the server caches it: its info, its first posts and its publisher. It is parcelled
 * as its JSON.
 */
data class Cached(
    val eventInfo: EventInfo? = null,
    val postsList: List<Posts>? = null,
    val publisher: Publisher? = null
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(Gson().toJson(this))
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Cached> {
            override fun createFromParcel(source: Parcel): Cached = Gson().fromJson(source.readString(), Cached::class.java)

            override fun newArray(size: Int) = arrayOfNulls<Cached>(size)
        }
    }
}

data class Publisher(val _id: String? = null)
