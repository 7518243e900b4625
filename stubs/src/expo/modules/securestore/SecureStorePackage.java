// Stand-in for Expo's securestore package class: empty, as the host app's package list only builds it.
package expo.modules.securestore;

public class SecureStorePackage implements org.unimodules.core.interfaces.Package {
}
