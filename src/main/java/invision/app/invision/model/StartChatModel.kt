/*
 * Holds a single nullable channelsid string, the only value this model carries.
 */
package invision.app.invision.model

data class StartChatModel(
    val channelsid: String?
){
}
