/*
 * Holds one non-null profile_url string, reassignable because it is a var.
 */
package invision.app.invision.model

data class VetDetail(
    var profile_url: String
)
