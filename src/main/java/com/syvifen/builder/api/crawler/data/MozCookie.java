package com.syvifen.builder.api.crawler.data;

import java.net.HttpCookie;

import lombok.Data;

@Data
public class MozCookie {
    private String name;
    private String value;

    /**
     * The path is set to "/" so the cookie applies to every path on the API host, including
     * /store/data.
     */
    public HttpCookie toHttpCookie() {
        HttpCookie cookie = new HttpCookie(this.name, this.value);
        cookie.setPath("/");
        // Sent as the engine sends it (AUTH=value), not in the RFC 2965 form of a version 1 cookie.
        cookie.setVersion(0);
        return cookie;
    }
}
