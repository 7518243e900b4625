/*
 * Application subclass that sets up Realm once at process start, before any Realm use.
 */
package invision.app.invision.model

import android.app.Application

import io.realm.Realm
import io.realm.RealmConfiguration

open class VetApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Realm.init(this)
        // Schema changes delete the stored database instead of migrating, so saved records are
        // lost.
        Realm.setDefaultConfiguration(RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().build())
    }
}
