// Stand-in for Expo's network package class: empty, as the host app's package list only builds it.
package expo.modules.network;

public class NetworkPackage implements org.unimodules.core.interfaces.Package {
}
