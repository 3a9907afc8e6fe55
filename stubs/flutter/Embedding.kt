// Stand-in for the Flutter engine and FlutterActivity (io.flutter.embedding), which no registry
// here serves. The engine runs no Dart: its Dart end is handed out as a second messenger, for
// whoever plays the Dart UI's part.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessengerEnd

/**
 * Flutter's FlutterEngine needs a Context to be constructed; this one takes none.
 */
class FlutterEngine {
    private val ends = MessengerEnd.pair()

    val dartExecutor = DartExecutor(ends.first)

    /** The Dart side's end of the messenger. */
    val dartMessenger: BinaryMessenger = ends.second

    class DartExecutor(val binaryMessenger: BinaryMessenger)
}
