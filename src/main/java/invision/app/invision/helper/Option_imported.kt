package invision.app.invision.helper

import java.io.Serializable

/**
 * Media picker options: ChatActivity chains the setters, Pix_imported reads the values.
 */
class Option_imported : Serializable {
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
        fun init() = Option_imported()
    }

    fun setRequestCode(requestCode: Int): Option_imported {
        this.requestCode = requestCode
        return this
    }

    fun setCount(count: Int): Option_imported {
        this.count = count
        return this
    }

    fun setFrontfacing(frontfacing: Boolean): Option_imported {
        this.frontfacing = frontfacing
        return this
    }

    fun setSpanCount(spanCount: Int): Option_imported {
        this.spanCount = spanCount
        return this
    }

    fun setExcludeVideos(excludeVideos: Boolean): Option_imported {
        this.excludeVideos = excludeVideos
        return this
    }

    fun setVideoDurationLimitinSeconds(videoDurationLimitinSeconds: Int): Option_imported {
        this.videoDurationLimitinSeconds = videoDurationLimitinSeconds
        return this
    }

    fun setScreenOrientation(screenOrientation: Int): Option_imported {
        this.screenOrientation = screenOrientation
        return this
    }
}
