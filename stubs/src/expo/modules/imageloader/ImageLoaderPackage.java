// Stand-in for Expo's imageloader package class: empty, as the host app's package list only builds it.
package expo.modules.imageloader;

public class ImageLoaderPackage implements org.unimodules.core.interfaces.Package {
}
