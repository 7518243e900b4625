/*
 * Realm-stored image record; open with defaulted nullable fields so Realm can instantiate and
 * subclass it.
 */
package invision.app.invision.model

import io.realm.RealmObject

open class MediaModel : RealmObject() {
     var id: String? = null
     var imageFile: ByteArray? = null
     var path: String? = null
}
