// Stand-in for Expo's haptics package class: empty, as the host app's package list only builds it.
package expo.modules.haptics;

public class HapticsPackage implements org.unimodules.core.interfaces.Package {
}
