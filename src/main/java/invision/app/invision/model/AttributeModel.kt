/*
 * Groups optional user, vet and pet-list data, where any of the three may be null.
 */
package invision.app.invision.model

data class AttributeModel(val user: AttributeUser?, val vet: AttributeVet?,val pet: ArrayList<PetWrapper>?)
