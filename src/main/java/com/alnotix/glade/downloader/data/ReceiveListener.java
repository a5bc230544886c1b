package com.alnotix.glade.downloader.data;

/**
 * Progress callback for the bytes of a response body as they arrive.
 */
public interface ReceiveListener {
  /**
   * received is the byte count so far; total is -1 when the length is unknown.
   */
  void onReceive(long received, long total);
}
