/*
 * Callback interface with one no-argument action; being Serializable, implementations can be
 * serialized.
 */
package invision.app.invision.interfaces

import java.io.Serializable

interface AddPetInterface:Serializable {
    fun addPet()
}
