package X

import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable
import app.intent.IntentSenderHolder

// <p>
// <h2>{@code RequestCreator}</h2>
//     - {@link Parcelable.Creator} shared by the app's parcelables; the id says which one
//     - 15: {@link IntentSenderHolder}, read in its writeToParcel order
// </p>
internal class RequestCreator<T>(private val id: Int) : Parcelable.Creator<T> {
	@Suppress("UNCHECKED_CAST", "DEPRECATION")
	override fun createFromParcel(source: Parcel): T = when (id) {
		15 -> IntentSenderHolder(
			source.readParcelable<IntentSender>(IntentSender::class.java.classLoader)!!,
			source.readParcelable<Intent>(Intent::class.java.classLoader),
			source.readInt(),
			source.readInt(),
		) as T
		else -> throw IllegalArgumentException("No parcelable for id $id")
	}

	@Suppress("UNCHECKED_CAST")
	override fun newArray(size: Int): Array<T?> = when (id) {
		15 -> arrayOfNulls<IntentSenderHolder>(size) as Array<T?>
		else -> throw IllegalArgumentException("No parcelable for id $id")
	}
}
