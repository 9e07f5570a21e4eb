// Stand-in for the Flutter engine's host activity, which can't be had here: a plain
// android.app.Activity, so that MainActivity runs without the engine.
package e3

import android.app.Activity

open class FlutterHostActivity : Activity()
