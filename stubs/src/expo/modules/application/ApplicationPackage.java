// Stand-in for Expo's application package class: empty, as the host app's package list only builds it.
package expo.modules.application;

public class ApplicationPackage implements org.unimodules.core.interfaces.Package {
}
