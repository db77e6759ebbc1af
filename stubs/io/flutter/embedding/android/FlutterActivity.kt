// Stand-in for Flutter's embedding (Flutter's engine is a host program that no registry here
// serves): only what MainActivity calls. It draws nothing; Dart's part is played through the
// engine's messenger.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    /** The engine made in onCreate, as Flutter's getFlutterEngine(). */
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    /**
     * Empty here, while Flutter's version registers the app's generated plugins by default.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
