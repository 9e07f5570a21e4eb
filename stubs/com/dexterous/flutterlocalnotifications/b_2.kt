// Stand-in for a Flutter local-notifications plugin class, which can't be had here. Its caller
// passes nothing and uses no result, so this does nothing.
package com.dexterous.flutterlocalnotifications

object b_2 {
	@JvmStatic
	fun l() {}
}
