package invision.app.invision.model

/**
 * The pet's details sent inside StartChatRequest.
 */
class PetInfo {
    var name: String? = null
    var breed: String? = null
    var species: String? = null
    var age: String? = null
    var sex: String? = null
    var sexType: String? = null
}
