package com.cmcc.sso.resource;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the resources bundled with the library, which lie beside this class.
 */
public final class ResourceOpener {
  public static InputStream open(String name) throws IOException {
    // A name without a leading slash resolves against this class's package; a missing resource
    // throws instead of giving null.
    InputStream in = ResourceOpener.class.getResourceAsStream(name);
    if (in == null) {
      throw new IOException("no bundled resource " + name);
    }
    return in;
  }
}
