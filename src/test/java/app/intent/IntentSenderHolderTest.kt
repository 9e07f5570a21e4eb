package app.intent

import android.content.Intent
import android.content.IntentSender
import android.os.Binder
import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IntentSenderHolderTest {
	// Robolectric's PendingIntent gives a sender with no binder, which can't be parcelled; this one
	// has a binder, as a sender from the system has.
	private val sender = IntentSender(Binder())

	private fun roundTrip(holder: IntentSenderHolder): IntentSenderHolder {
		val parcel = Parcel.obtain()
		holder.writeToParcel(parcel, 0)
		parcel.setDataPosition(0)
		return IntentSenderHolder.CREATOR.createFromParcel(parcel).also { parcel.recycle() }
	}

	@Test
	fun writtenHolderReadsBackInOrder() {
		val back = roundTrip(IntentSenderHolder(sender, Intent("fill").putExtra("key", "value"), 7, 9))
		assertEquals(sender, back.intentSender)
		assertEquals("value", back.intent?.getStringExtra("key"))
		assertEquals(7, back.requestCode)
		assertEquals(9, back.flags)

		assertNull(roundTrip(IntentSenderHolder(sender, null, 1, 2)).intent)
	}
}
