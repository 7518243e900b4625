// Stand-in for Expo's filesystem package class: empty, as the host app's package list only builds it.
package expo.modules.filesystem;

public class FileSystemPackage implements org.unimodules.core.interfaces.Package {
}
