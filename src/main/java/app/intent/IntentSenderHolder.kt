package app.intent

import X.RequestCreator
import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable

// <p>
// <h2>{@code IntentSenderHolder}</h2>
//     - Intent sender holder
//     - {@link Parcelable} implementation for bundling an {@link IntentSender}
//       with an optional {@link Intent} and two int values.
// <p>
// <p>
// <ul><strong>Implementation</strong>
//    - Stores {@link IntentSender}, optional {@link Intent}, request code, and flags
//    - Writes all four fields to a {@link Parcel}
//    - Exposes a {@link Parcelable.Creator} as {@code CREATOR}
//  </ul>
// </p>
internal class IntentSenderHolder(
	val intentSender: IntentSender,
	val intent: Intent?,
	val requestCode: Int, val flags: Int,
) : Parcelable {
	companion object {
		@JvmField
		val CREATOR = RequestCreator<IntentSenderHolder>(15)
	}

	override fun describeContents(): Int = 0
	/**
	 * Field order here is the wire format: sender, nullable intent, request code, then flags.
	 * Whatever reads this parcel must read in exactly this order.
	 */
	override fun writeToParcel(dest: Parcel, parcelFlags: Int) {
		dest.writeParcelable(intentSender, parcelFlags)
		// A null intent is written as a null marker, so the reader gets null back rather than an
		// empty Intent.
		dest.writeParcelable(intent, parcelFlags)
		dest.writeInt(requestCode)
		dest.writeInt(flags)
	}
}
