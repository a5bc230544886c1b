package com.alnotix.glade.downloader.data;

import lombok.Value;

/**
 * One HTTP header; lists of them keep order and repeated names.
 */
@Value
public class HeaderEntry {
  /**
   * Lombok makes both fields private and final, with getters, equals and hashCode.
   */
  String key;
  String value;
}
