/*
 * Immutable record of a user's numeric id, name and profile string.
 */
package invision.app.invision.model

data class AttributeUser(val user_id: Int,val user_name:String,val profile:String)
