// Stand-in for Expo's errorrecovery package class: empty, as the host app's package list only builds it.
package expo.modules.errorrecovery;

public class ErrorRecoveryPackage implements org.unimodules.core.interfaces.Package {
}
