// Stand-in for Expo's sqlite package class: empty, as the host app's package list only builds it.
package expo.modules.sqlite;

public class SQLitePackage implements org.unimodules.core.interfaces.Package {
}
