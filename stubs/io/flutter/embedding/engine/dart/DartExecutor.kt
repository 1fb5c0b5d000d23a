// Stand-in for Flutter's DartExecutor (io.flutter.embedding.engine.dart): it runs no Dart and only
// holds the engine's messenger.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    class DartEntrypoint(val pathToBundle: String, val dartEntrypointFunctionName: String)

    val binaryMessenger = BinaryMessenger()
}
