// Stand-in for LightCompressor's VideoCompressor: copies the video unchanged (real compression needs media codecs).
package com.abedelazizshe.lightcompressorlibrary

import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException

object VideoCompressor {
    fun start(
        srcPath: String,
        destPath: String,
        listener: CompressionListener,
        quality: VideoQuality,
        isMinBitRateEnabled: Boolean,
        keepOriginalResolution: Boolean
    ) {
        Handler(Looper.getMainLooper()).post {
            listener.onStart()
            try {
                File(srcPath).copyTo(File(destPath), overwrite = true)
            } catch (e: IOException) {
                listener.onFailure(e.message ?: "Copy failed")
                return@post
            }
            listener.onProgress(100f)
            listener.onSuccess()
        }
    }
}
