/*
 * Describes one HTTP request as a mutable bean with Lombok getters, chaining setters, equality,
 * and a toString that shows only url, method and retries. Field initializers run for every
 * constructor, so each new instance starts as a GET that follows redirects, with no retries and a
 * one-second retry delay.
 */
package com.alnotix.glade.downloader.data;

import com.google.common.base.Charsets;

import java.io.File;
import java.net.CookieManager;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@ToString(of = {"url", "method", "retries"})
@AllArgsConstructor
@NoArgsConstructor
public class Request {
  private URL url;
  private int version = 11;
  private Pattern contentTypePattern;
  private CookieManager cookieManager;
  private String username;
  private String password;
  private String etag;
  private String lastModified;
  private String method = "GET";
  private String userAgent;
  private boolean followRedirects = true;
  private List<HeaderEntry> headers;
  private byte[] data;
  private File file;
  private ReceiveListener receiveListener;
  private int timeout = -1;
  private int retries = 0;
  private int retryDelaySeconds = (int) TimeUnit.SECONDS.toSeconds(1L);
  private boolean ignoringResponseBody;
  private boolean privileged;
  private String proxyHost;
  private int proxyPort = 8080;
  private String proxyUsername;
  private String proxyPassword;

  // Parses the string into a URL; a malformed string raises MalformedURLException without it being
  // declared, through SneakyThrows.
  @SneakyThrows
  public Request(String url) {
    super();
    this.url = new URL(url);
  }

  public Request(URL url) {
    super();
    this.url = url;
  }

  // The chained return of setMethod is ignored because the same instance is returned anyway.
  public static Request newPostRequest(String url) {
    Request result = new Request(url);
    result.setMethod("POST");
    return result;
  }

  // Encodes the text as UTF-8 bytes and stores them through the byte-array overload.
  public void setData(String data) {
    setData(data.getBytes(Charsets.UTF_8));
  }

  // Written by hand, so Lombok does not generate it, and it returns void and cannot continue a
  // setter chain.
  public void setData(byte[] data) {
    this.data = data;
  }
}
