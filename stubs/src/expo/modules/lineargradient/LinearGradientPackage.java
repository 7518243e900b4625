// Stand-in for Expo's lineargradient package class: empty, as the host app's package list only builds it.
package expo.modules.lineargradient;

public class LinearGradientPackage implements org.unimodules.core.interfaces.Package {
}
