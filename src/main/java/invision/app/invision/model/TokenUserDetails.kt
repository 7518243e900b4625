package invision.app.invision.model

/**
 * guest/login's data: session token, Twilio token and the signed-in user.
 */
data class TokenUserDetails(
    val token: String?,
    val twilioToken: String?,
    val user: SdkUser
)
