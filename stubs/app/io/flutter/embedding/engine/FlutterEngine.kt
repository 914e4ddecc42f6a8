// Stand-in for the Flutter engine (io.flutter.embedding.engine), not the real embedding: an engine
// whose Dart executor carries the one messenger that the channels share.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
