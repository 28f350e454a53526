package com.valnonix.computer

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity() {
  companion object {
    /** Run by StreamingKeepAliveService when the app's task is removed. */
    @JvmStatic var onAppTaskRemovedCallback: (() -> Unit)? = null
  }
}
