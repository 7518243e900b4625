/*
 * Wraps a single PetWrapper; serializing it needs PetWrapper to be Serializable too.
 */
package invision.app.invision.model

import java.io.Serializable

data class MyPetResponse(
    val pet: PetWrapper
) :Serializable{
}
