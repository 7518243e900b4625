// Stand-in for unimodules-core's Package: marker for the Expo packages the host app lists.
package org.unimodules.core.interfaces;

public interface Package {
}
