// Stand-in for Expo's font package class: empty, as the host app's package list only builds it.
package expo.modules.font;

public class FontLoaderPackage implements org.unimodules.core.interfaces.Package {
}
