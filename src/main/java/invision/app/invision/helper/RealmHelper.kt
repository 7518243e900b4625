/*
 * Keeps one shared helper that looks up `MediaModel` rows by "id" and writes them to the default
 * Realm.
 */
package invision.app.invision.helper

import invision.app.invision.model.MediaModel
import io.realm.Realm

class RealmHelper {

    /**
     * Created the first time `instance` is read.
     */
    private object HOLDER {
        val INSTANCE = RealmHelper()
    }

    companion object {
        val instance: RealmHelper by lazy { HOLDER.INSTANCE }
    }


    fun getStoreMedia (id : String): MediaModel? {
        // Returns the first match bound to this thread's Realm, or null.
        return Realm.getDefaultInstance().where(MediaModel::class.java).equalTo("id", id).findFirst()
    }

    fun storeMedia (model : MediaModel) {
        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()
            // Runs on a background thread; a row with the same primary key is replaced.
            realm.executeTransactionAsync {
                it.insertOrUpdate(model)
            }
        } finally {
            realm?.close()
        }
    }

}
