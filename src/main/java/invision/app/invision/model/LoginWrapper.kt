/*
 * Immutable value grouping two token strings with a UserWrapper profile.
 */
package invision.app.invision.model

data class LoginWrapper (
    val token : String,
    val twilioToken : String,
    val user : UserWrapper
)
