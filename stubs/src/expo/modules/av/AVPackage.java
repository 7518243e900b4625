// Stand-in for Expo's av package class: empty, as the host app's package list only builds it.
package expo.modules.av;

public class AVPackage implements org.unimodules.core.interfaces.Package {
}
