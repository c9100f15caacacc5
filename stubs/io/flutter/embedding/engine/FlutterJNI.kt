// Stand-in for the engine's native interface; the engine is not rebuilt. Surface control is what
// it was given, and b writes to Android's log.
package io.flutter.embedding.engine

import android.util.Log

class FlutterJNI(private val surfaceControlEnabled: Boolean) {
    fun IsSurfaceControlEnabled(): Boolean = surfaceControlEnabled

    companion object {
        @JvmStatic
        fun b(message: String) {
            Log.i("flutter", message)
        }
    }
}
