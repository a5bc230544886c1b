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
        return cookie;
    }
}
