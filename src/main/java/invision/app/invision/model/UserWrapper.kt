/*
 * Immutable user profile; id, names and email are required, while verification, app, online status
 * and timestamps may be null.
 */
package invision.app.invision.model

data class UserWrapper (
    val id : Int,
    val name : String,
    val email : String,
    val email_verified_at : String?,
    val app_id : Int?,
    val first_name : String,
    val last_name : String,
    val is_online : String?,
    val created_at : String?,
    val updated_at : String?
)
