/*
 * Immutable pet record: required integer id, every other field nullable text; Serializable for
 * whole-object passing.
 */
package invision.app.invision.model

import java.io.Serializable

data class PetWrapper(
    val id: Int,
    val name: String?,
    val breed: String?,
    val species: String?,
    val age: String?,
    val sex: String?,
    val sex_type: String?,
    val profile: String?
):Serializable{
}
