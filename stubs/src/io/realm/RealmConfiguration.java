// Stand-in for Realm's RealmConfiguration: records the one option the app sets.
package io.realm;

/**
 * Records only the deleteRealmIfMigrationNeeded flag.
 */
public class RealmConfiguration {
    final boolean deleteIfMigrationNeeded;

    private RealmConfiguration(boolean deleteIfMigrationNeeded) {
        this.deleteIfMigrationNeeded = deleteIfMigrationNeeded;
    }

    public static class Builder {
        private boolean deleteIfMigrationNeeded;

        public Builder deleteRealmIfMigrationNeeded() {
            deleteIfMigrationNeeded = true;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(deleteIfMigrationNeeded);
        }
    }
}
