// Stand-in for Expo's location package class: empty, as the host app's package list only builds it.
package expo.modules.location;

public class LocationPackage implements org.unimodules.core.interfaces.Package {
}
