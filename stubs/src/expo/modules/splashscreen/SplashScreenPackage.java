// Stand-in for Expo's splashscreen package class: empty, as the host app's package list only builds it.
package expo.modules.splashscreen;

public class SplashScreenPackage implements org.unimodules.core.interfaces.Package {
}
