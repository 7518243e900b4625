/*
 * Serializable data holder wrapping a mutable, replaceable list of PetWrapper entries.
 */
package invision.app.invision.model

import java.io.Serializable

data class AllPetModel(var  allPets: java.util.ArrayList<PetWrapper>): Serializable
