// Stand-in for the Pix media picker's Options: the picker settings that ChatActivity chains.
package com.fxn.pix

import java.io.Serializable

/**
 * Media picker options: ChatActivity chains the setters, Pix reads the values.
 */
class Options : Serializable {
    var requestCode = 0
        private set
    var count = 1
        private set
    var frontfacing = false
        private set
    var spanCount = 4
        private set
    var excludeVideos = false
        private set
    var videoDurationLimitinSeconds = 60
        private set
    var screenOrientation = -1
        private set

    companion object {
        @JvmStatic
        fun init() = Options()
    }

    fun setRequestCode(requestCode: Int): Options {
        this.requestCode = requestCode
        return this
    }

    fun setCount(count: Int): Options {
        this.count = count
        return this
    }

    fun setFrontfacing(frontfacing: Boolean): Options {
        this.frontfacing = frontfacing
        return this
    }

    fun setSpanCount(spanCount: Int): Options {
        this.spanCount = spanCount
        return this
    }

    fun setExcludeVideos(excludeVideos: Boolean): Options {
        this.excludeVideos = excludeVideos
        return this
    }

    fun setVideoDurationLimitinSeconds(videoDurationLimitinSeconds: Int): Options {
        this.videoDurationLimitinSeconds = videoDurationLimitinSeconds
        return this
    }

    fun setScreenOrientation(screenOrientation: Int): Options {
        this.screenOrientation = screenOrientation
        return this
    }
}
