// Stand-in for Expo's imagemanipulator package class: empty, as the host app's package list only builds it.
package expo.modules.imagemanipulator;

public class ImageManipulatorPackage implements org.unimodules.core.interfaces.Package {
}
