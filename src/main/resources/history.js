// Control browser, after each load: window.getHistory(params) and window.getBookmarks(params)
// return {items: [{href, title, time}]} from the engine's history and bookmarks (newest first;
// params.search filters, params.max limits, default 100), leaving out pages that match
// window.historyBlacklist or are listed in window.historyBlacklistPages. The places database is
// Gecko's (privileged Components); other engines return no items.
(function () {
    function allowed(url) {
        if (window.historyBlacklist && window.historyBlacklist.test(url)) return false;
        return (window.historyBlacklistPages || []).indexOf(url) < 0;
    }
    function query(bookmarks, params) {
        params = params || {};
        var result = {items: []};
        if (typeof Components === 'undefined') return result;
        var Ci = Components.interfaces;
        var history = Components.classes['@mozilla.org/browser/nav-history-service;1']
            .getService(Ci.nsINavHistoryService);
        var options = history.getNewQueryOptions();
        var q = history.getNewQuery();
        if (params.search) q.searchTerms = params.search;
        options.maxResults = params.max || 100;
        options.sortingMode = options.SORT_BY_DATE_DESCENDING;
        if (bookmarks) options.queryType = options.QUERY_TYPE_BOOKMARKS;
        var root = history.executeQuery(q, options).root;
        root.containerOpen = true;
        for (var i = 0; i < root.childCount; i++) {
            var node = root.getChild(i);
            if (node.uri && allowed(node.uri)) {
                result.items.push({href: node.uri, title: node.title, time: Math.floor(node.time / 1000)});
            }
        }
        root.containerOpen = false;
        return result;
    }
    window.getHistory = function (params) { return query(false, params); };
    window.getBookmarks = function (params) { return query(true, params); };
})();
