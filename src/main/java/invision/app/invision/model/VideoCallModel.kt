package invision.app.invision.model

/**
 * The room to join (uniqueName) and its sid, reported back by video/action.
 */
data class VideoCallModel(
    val uniqueName: String?,
    val sid: String
)
