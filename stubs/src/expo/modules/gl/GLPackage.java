// Stand-in for Expo's gl package class: empty, as the host app's package list only builds it.
package expo.modules.gl;

public class GLPackage implements org.unimodules.core.interfaces.Package {
}
