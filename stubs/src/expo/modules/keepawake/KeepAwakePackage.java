// Stand-in for Expo's keepawake package class: empty, as the host app's package list only builds it.
package expo.modules.keepawake;

public class KeepAwakePackage implements org.unimodules.core.interfaces.Package {
}
