// Stand-in for Expo's documentpicker package class: empty, as the host app's package list only builds it.
package expo.modules.documentpicker;

public class DocumentPickerPackage implements org.unimodules.core.interfaces.Package {
}
