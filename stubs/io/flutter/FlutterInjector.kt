// Stand-in for Flutter's FlutterInjector (io.flutter): there is no Dart bundle here, only its path.
package io.flutter

class FlutterInjector private constructor() {
    class FlutterLoader {
        fun findAppBundlePath() = "flutter_assets"
    }

    private val loader = FlutterLoader()

    fun flutterLoader() = loader

    companion object {
        private val instance = FlutterInjector()

        @JvmStatic
        fun instance() = instance
    }
}
