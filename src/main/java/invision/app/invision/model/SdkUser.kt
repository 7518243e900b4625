package invision.app.invision.model

/**
 * The logged-in guest; the video call reports id as user_id.
 */
data class SdkUser(
    val id: Int,
    val name: String?,
    val first_name: String?,
    val last_name: String?,
    val email: String?
)
