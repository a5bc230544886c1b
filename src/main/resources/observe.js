// Control browser, once at start: HTTP observers (Gecko observer service) that apply what each
// page's top window holds: window.ua (User-Agent of its requests), window.seperateCookieJar and
// window.disableCookies (no stored cookies sent, none kept), and window.blacklistEnabled with
// window.blacklist (requests to matching URLs cancelled). The observer is window.listener, the
// object BuilderBrowser removes from the observer service. Needs Gecko's privileged Components;
// other engines skip it.
(function () {
    if (typeof Components === 'undefined') return;
    var Ci = Components.interfaces;
    var observers = Components.classes['@mozilla.org/observer-service;1'].getService(Ci.nsIObserverService);
    function topWindowOf(channel) {
        try {
            var callbacks = channel.notificationCallbacks ||
                (channel.loadGroup && channel.loadGroup.notificationCallbacks);
            return callbacks.getInterface(Ci.nsILoadContext).associatedWindow.top.wrappedJSObject;
        } catch (e) {
            return null;
        }
    }
    function blacklisted(win, url) {
        var list = win.blacklist || [];
        for (var i = 0; i < list.length; i++) {
            if (new RegExp(list[i]).test(url)) return true;
        }
        return false;
    }
    window.listener = {
        observe: function (subject, topic) {
            var channel = subject.QueryInterface(Ci.nsIHttpChannel);
            var win = topWindowOf(channel);
            if (!win) return;
            if (topic === 'http-on-modify-request') {
                if (win.blacklistEnabled && blacklisted(win, channel.URI.spec)) {
                    channel.cancel(Components.results.NS_BINDING_ABORTED);
                    return;
                }
                if (win.ua) channel.setRequestHeader('User-Agent', win.ua, false);
                if (win.seperateCookieJar || win.disableCookies) channel.setRequestHeader('Cookie', '', false);
            } else if (win.disableCookies) {
                channel.setResponseHeader('Set-Cookie', '', false);
            }
        }
    };
    observers.addObserver(window.listener, 'http-on-modify-request', false);
    observers.addObserver(window.listener, 'http-on-examine-response', false);
    observers.addObserver(window.listener, 'http-on-examine-merged-response', false);
    observers.addObserver(window.listener, 'http-on-examine-cached-response', false);
})();
