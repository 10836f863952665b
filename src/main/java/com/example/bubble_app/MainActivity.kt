/*
 * The app's start: a FlutterActivity whose engine gets the app's own plugins, the video upload
 * queue and the image tools.
 */
package com.example.bubble_app

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import unnamed.ImageToolsPlugin

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(VideoUploadPlugin())
        flutterEngine.plugins.add(ImageToolsPlugin())
    }
}
