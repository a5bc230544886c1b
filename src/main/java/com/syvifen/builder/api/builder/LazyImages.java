/*
 * Makes lazily loaded images visible by copying their deferred source attributes into real image
 * sources in the page.
 */
package com.syvifen.builder.api.builder;

import app.browser.BrowserWindow;

import constants.LazyImageAttributes;

import jsbridge.BrowserInjector;

import org.eclipse.swt.browser.Browser;

public class LazyImages {
    /**
     * For each element carrying one of the LazyImageAttributes names, the attribute value becomes
     * the src of the element itself if it is an IMG. Otherwise it goes to the element's first
     * descendant img, or to a new img appended to it. Each image gets display block, and any
     * existing style attribute is first saved in __preLazyStyle.
     */
    public static void surfaceLazyImages(Browser browser) {
        String serialized = BrowserWindow.getSerializer().serialize(LazyImageAttributes.ATTRIBUTE_NAMES);

        BrowserInjector.runScriptAsync(browser,
                new StringBuilder()
                        .append("(function(e){var t=document.getElementsByTagName(\"*\");for(var n=0;n<t.length;n++){var r=t[n];for(var i in e){var s=e[i];if(r.hasAttribute(s)){var o=r.getAttribute(s);if(r.tagName==\"IMG\"){if(r.hasAttribute('style')){r.__preLazyStyle=r.getAttribute('style');}r.style.display=\"block\";r.src=o}else{imgElts=r.getElementsByTagName(\"img\");if(imgElts.length>0){var i=imgElts[0]; if(i.hasAttribute('style')){i.__preLazyStyle=i.getAttribute('style');}i.style.display=\"block\";i.src=o}else{var u=document.createElement(\"img\");u.style.display=\"block\";u.src=o;r.appendChild(u)}}}}}})(")
                        .append(serialized).append(")")
                        .toString());
    }
}
