// Stand-in for Flutter's engine: it runs no Dart; its messenger joins the activity's channels to
// whoever plays the Dart side.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Takes no Context here, unlike Flutter's engine, whose constructor needs one.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
