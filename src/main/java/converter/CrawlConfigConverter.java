package converter;

import app.crawl.CrawlConfig;

import com.google.common.collect.Lists;
import com.syvifen.sandcrawler.data.CrawlerConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the page-side crawler settings into the engine's CrawlConfig. URL templates are URLs with
 * placeholders in braces: {any} stands for any text, any other {name} for one non-empty part of
 * a path or query (no '/', '?', '&' or '#'); the rest is literal. The templates of one set are
 * alternatives matched against the whole URL.
 */
public final class CrawlConfigConverter {

    /**
     * Group 1 is the text between one pair of braces; nested braces never match, so "{{x}}" leaves
     * the outer braces as literal text.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]*)\\}");

    private CrawlConfigConverter() {
    }

    public static CrawlConfig toCrawlConfig(CrawlerConfig config) {
        CrawlConfig cfg = new CrawlConfig();
        cfg.startUrls = config.getStartUrls() == null ? null : Lists.newArrayList(config.getStartUrls());
        cfg.maxDepth = config.getMaxDepth();
        cfg.crawlUrlRegexp = toPattern(config.getCrawlTemplate());
        cfg.noCrawlUrlRegexp = toPattern(config.getNoCrawlTemplate());
        cfg.dataUrlRegexp = toPattern(config.getDataTemplate());
        cfg.maxConnections = config.getConnections();
        cfg.pauseSeconds = config.getPause();
        cfg.sameDomainOnly = !config.isCookiesEnabled();
        return cfg;
    }

    /**
     * One pattern for a set of templates; null when there is none.
     */
    static Pattern toPattern(Set<String> templates) {
        if (templates == null) {
            return null;
        }
        List<String> alternatives = new ArrayList<>();
        for (String template : templates) {
            if (template != null && !template.trim().isEmpty()) {
                // Each template is wrapped in a non-capturing group so that the '|' joining them
                // cannot split one template's regex.
                alternatives.add("(?:" + toRegex(template.trim()) + ")");
            }
        }
        // An empty set, or one with only blank templates, gives null rather than an empty pattern,
        // so callers can read null as "no templates".
        return alternatives.isEmpty() ? null : Pattern.compile(String.join("|", alternatives));
    }

    static String toRegex(String template) {
        StringBuilder regex = new StringBuilder();
        Matcher m = PLACEHOLDER.matcher(template);
        int last = 0;
        while (m.find()) {
            // Literal text is quoted, so '.', '?' and '+' in a URL match only themselves.
            regex.append(Pattern.quote(template.substring(last, m.start())));
            // Names are trimmed and compared without case, so "{ Any }" also matches any text.
            regex.append(m.group(1).trim().equalsIgnoreCase("any") ? ".*" : "[^/?&#]+");
            last = m.end();
        }
        return regex.append(Pattern.quote(template.substring(last))).toString();
    }
}
