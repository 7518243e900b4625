// Stand-in for Realm's RealmObject: base class of stored models.
package io.realm;

public abstract class RealmObject implements RealmModel {
}
