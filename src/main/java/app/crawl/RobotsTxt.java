/*
 * Answers, per URL, whether robots.txt lets the configured user agent fetch it. Each site's rules
 * are fetched once as a future cached in a concurrent map, so concurrent callers share one result.
 * parse picks the group for the agent, and Rules.isAllowed decides by the longest matching prefix.
 * Failed, non-200 or unreadable responses give empty rules, which allow every path.
 */
package app.crawl;

import com.alnotix.glade.downloader.data.Request;
import com.alnotix.glade.downloader.data.Response;
import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.io.CharStreams;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * robots.txt rules for one user agent, fetched once per site (scheme, host and port).
 */
public class RobotsTxt {

    /**
     * The Allow/Disallow lines of the group that applies to the user agent.
     */
    static final class Rules {
        /**
         * Prefixes are stored as raw text and compared with startsWith, so characters such as * or
         * $ match only themselves.
         */
        final List<String> allow = new ArrayList<>();
        final List<String> disallow = new ArrayList<>();

        /**
         * The longest matching path prefix decides; Allow wins a tie; no match allows.
         */
        boolean isAllowed(String path) {
            // For example, with allow "/a/b" and disallow "/a", the path "/a/b/c" scores 4 against
            // 2 and is allowed, while "/a/x" scores -1 against 2 and is refused.
            int allowed = longest(allow, path);
            int disallowed = longest(disallow, path);
            return disallowed < 0 || allowed >= disallowed;
        }

        private static int longest(List<String> prefixes, String path) {
            // -1 marks no match; parse never stores an empty prefix, so any real match scores
            // above it.
            int best = -1;
            for (String prefix : prefixes) {
                if (path.startsWith(prefix) && prefix.length() > best) {
                    best = prefix.length();
                }
            }
            return best;
        }
    }

    private final String userAgent;
    private final ConcurrentMap<String, ListenableFuture<Rules>> sites = new ConcurrentHashMap<>();

    public RobotsTxt(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Whether robots.txt of the URL's site lets this user agent fetch the URL. A missing or
     * unreadable robots.txt allows everything.
     */
    public ListenableFuture<Boolean> isAllowed(final URL url, PageDownloader downloader) {
        String site = url.getProtocol() + "://" + url.getAuthority();
        ListenableFuture<Rules> rules = sites.get(site);
        if (rules == null) {
            Request request = new Request(site + "/robots.txt");
            request.setUserAgent(userAgent);
            ListenableFuture<Rules> fetched = Futures.transform(downloader.sendRequest(request),
                    new Function<Response, Rules>() {
                        @Override
                        public Rules apply(Response response) {
                            return read(response);
                        }
                    });
            // putIfAbsent settles races: if another caller stored a future first, that stored
            // future is used and this request's result is ignored, though the request was still
            // sent.
            rules = sites.putIfAbsent(site, fetched);
            if (rules == null) {
                rules = fetched;
            }
        }
        return Futures.transform(rules, new Function<Rules, Boolean>() {
            @Override
            public Boolean apply(Rules input) {
                // getFile keeps the query, so the tested path is, for example, "/search?q=x"; an
                // empty file is treated as "/".
                String path = url.getFile().isEmpty() ? "/" : url.getFile();
                return input.isAllowed(path);
            }
        });
    }

    Rules read(Response response) {
        // Any status other than 200, including a redirect or a 404, counts as having no rules.
        if (response.getError() != null || response.getStatus() != 200) {
            return new Rules();
        }
        try {
            // The file is always decoded as UTF-8, whatever charset the response declares.
            return parse(CharStreams.toString(new InputStreamReader(response.supplier().get(), Charsets.UTF_8)));
        } catch (Exception e) {
            Crawler.LOG.warn("Could not read robots.txt of " + response.getUrl(), e);
            return new Rules();
        }
    }

    /**
     * Takes the group naming this user agent (a product token contained in it), else the "*" group.
     */
    Rules parse(String robots) {
        // A null agent becomes empty, which contains no non-empty token, so only a "*" group can
        // apply.
        String agent = userAgent == null ? "" : userAgent.toLowerCase(Locale.ROOT);
        Rules named = null;
        Rules any = null;
        Rules current = null;
        // inAgents stays true across consecutive User-agent lines so they share one Rules; the
        // next non-agent line clears it, so a later User-agent line starts a new group.
        boolean inAgents = false;
        for (String line : robots.split("\r\n|\r|\n")) {
            int hash = line.indexOf('#');
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            int colon = line.indexOf(':');
            // Lines without a colon, blank lines included, are skipped and do not end a group.
            if (colon < 0) {
                continue;
            }
            String key = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(colon + 1).trim();
            if (key.equals("user-agent")) {
                if (!inAgents) {
                    current = new Rules();
                    inAgents = true;
                }
                String token = value.toLowerCase(Locale.ROOT);
                // Only the first "*" group and the first named group are kept; later matching
                // groups are ignored.
                if (token.equals("*")) {
                    if (any == null) {
                        any = current;
                    }
                } else if (!token.isEmpty() && agent.contains(token) && named == null) {
                    named = current;
                }
            } else if (current != null) {
                inAgents = false;
                if (key.equals("disallow") && !value.isEmpty()) {
                    current.disallow.add(value);
                } else if (key.equals("allow") && !value.isEmpty()) {
                    current.allow.add(value);
                }
            }
        }
        // A group naming the agent beats the "*" group, even if the "*" group came first.
        if (named != null) {
            return named;
        }
        return any != null ? any : new Rules();
    }
}
