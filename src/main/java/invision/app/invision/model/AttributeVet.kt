/*
 * Immutable record of a vet's numeric id, name and profile string.
 */
package invision.app.invision.model

data class AttributeVet(val vet_id: Int,val vet_name:String,val profile:String)
