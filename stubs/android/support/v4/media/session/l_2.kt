// Stand-in for a support-library media-session class, which can't be had here. Its caller
// uses no result, so this does nothing with the context.
package android.support.v4.media.session

import android.content.Context

object l_2 {
	@JvmStatic
	fun x0(context: Context) {}
}
