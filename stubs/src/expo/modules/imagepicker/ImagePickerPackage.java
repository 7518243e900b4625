// Stand-in for Expo's imagepicker package class: empty, as the host app's package list only builds it.
package expo.modules.imagepicker;

public class ImagePickerPackage implements org.unimodules.core.interfaces.Package {
}
