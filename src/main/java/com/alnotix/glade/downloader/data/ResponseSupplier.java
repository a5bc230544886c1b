package com.alnotix.glade.downloader.data;

import java.io.IOException;
import java.io.InputStream;

/**
 * Source of a response body; each get() opens a fresh stream over the same content.
 */
public interface ResponseSupplier {
  InputStream get() throws IOException;

  /**
   * Releases whatever backs the streams that get() hands out.
   */
  void close() throws IOException;
}
