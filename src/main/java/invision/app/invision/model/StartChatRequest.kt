package invision.app.invision.model

/**
 * Body of chat/create and video/create; Gson sends the field names as they are.
 */
class StartChatRequest {
    var petId: Int = 0
    var apiKey: String? = null
    var petInfo: PetInfo? = null
}
