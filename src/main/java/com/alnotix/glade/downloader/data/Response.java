/*
 * Carries the outcome of a request: status, headers, cache validators, any recorded error, and a
 * body held either as an in-memory byte array or behind an off-heap supplier. Callers reach the
 * body only through supplier(). Its stream prefers the off-heap source and otherwise decodes the
 * array according to contentEncoding. bringOnHeap moves an off-heap body into the array.
 * clearContent releases whichever source exists and drops the supplier, after which supplier()
 * returns null.
 */
package com.alnotix.glade.downloader.data;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class Response {
    private List<HeaderEntry> header;
    private String lastModified;
    private String etag;
    private Boolean wrongContentType = false;
    private Exception error;
    /**
     * When set, it takes precedence over _content in both get and close, and it is nulled once
     * closed or copied into memory.
     */
    @Getter(AccessLevel.NONE)
    @EqualsAndHashCode.Exclude
    ResponseSupplier offHeapResponseSupplier;
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    @EqualsAndHashCode.Exclude
    byte[] _content;
    private int status;
    private String message;
    private URL url;
    private String version;
    private String contentType;
    String contentEncoding;

    /**
     * For an in-memory body, each get call wraps the array in a new stream positioned at its
     * start, so the body can be read more than once.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private ResponseSupplier responseSupplier = new ResponseSupplier() {
        @Override
        public InputStream get() throws IOException {
            if (offHeapResponseSupplier != null) {
                return offHeapResponseSupplier.get();
            }

            if (_content != null) {
                // Only gzip and deflate, matched ignoring case, are decoded; any other encoding or
                // a null one yields the raw bytes.
                if (isGzip()) {
                    return new GZIPInputStream(new ByteArrayInputStream(_content));
                }

                if (isDeflate()) {
                    return new InflaterInputStream(new ByteArrayInputStream(_content));
                }

                return new ByteArrayInputStream(_content);
            }

            throw new IllegalStateException("Content not available");
        }

        @Override
        public void close() throws IOException {
            // Releases only the active source; with neither present, close fails the same way get
            // does.
            if (offHeapResponseSupplier != null) {
                offHeapResponseSupplier.close();
                offHeapResponseSupplier = null;
            } else if (_content != null) {
                _content = null;
            } else {
                throw new IllegalStateException("Content not available");
            }
        }
    };

    /**
     * Returns the value of the first entry whose key matches ignoring case, or null when there are
     * no headers or no match.
     */
    public String getHeader(String key) {
        if (header == null) {
            return null;
        }

        for (HeaderEntry entry : header) {
            if (entry.getKey().equalsIgnoreCase(key)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * A recorded error is rethrown through SneakyThrows instead of handing out a body, even if
     * content was also stored.
     */
    @SneakyThrows
    public ResponseSupplier supplier() {
        if (error != null) {
            throw error;
        }

        return responseSupplier;
    }

    /**
     * Close failures are swallowed because both fields are reset in finally either way; nothing
     * shown here reassigns responseSupplier afterwards.
     */
    public void clearContent() {
        try {
            if (responseSupplier != null) {
                responseSupplier.close();
            }
        } catch (IOException | IllegalStateException e) {
            // Ignored
        } finally {
            responseSupplier = null;
            _content = null;
        }
    }

    public void setContent(byte[] content) {
        this._content = content;
    }

    @SneakyThrows
    public void bringOnHeap() {
        if (offHeapResponseSupplier == null) {
            return;
        }
        // Reads the whole stream into memory before closing the off-heap source; if the read
        // fails, the exception propagates and the off-heap source stays in place.
        this._content = ByteStreams.toByteArray(offHeapResponseSupplier.get());
        offHeapResponseSupplier.close();
        offHeapResponseSupplier = null;
    }

    private boolean isGzip() {
        return contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip");
    }

    private boolean isDeflate() {
        return contentEncoding != null && contentEncoding.equalsIgnoreCase("deflate");
    }

    public static class TooManyRedirectsException extends Exception {
    }

    public static class ResponseTooBigException extends Exception {
    }
}
