// Stand-in for Expo's constants package class: empty, as the host app's package list only builds it.
package expo.modules.constants;

public class ConstantsPackage implements org.unimodules.core.interfaces.Package {
}
