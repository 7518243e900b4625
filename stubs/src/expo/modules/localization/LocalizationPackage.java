// Stand-in for Expo's localization package class: empty, as the host app's package list only builds it.
package expo.modules.localization;

public class LocalizationPackage implements org.unimodules.core.interfaces.Package {
}
