package stages;

import com.syvifen.scraper.stage.config.data.DynamicScraperPipelineStageConfig;

import java.util.List;
import java.util.Map;

/**
 * A {@link SimpleStage} whose XPaths hold <code>{name}</code> placeholders. Its configuration defers
 * compilation, so the XPaths are resolved and compiled on the first row of each extraction and kept
 * in the stage's slot for the other rows.
 */
public class DynamicStage extends SimpleStage {

    public DynamicStage(DynamicScraperPipelineStageConfig config, Map<String, String> namespaces) {
        super(config, namespaces);
    }

    @Override
    protected List<String> xpathSources() {
        // Replaces only the main XPaths; the lazy-image XPaths are compiled from the configuration
        // unresolved. The cast holds because the constructor only takes that configuration type.
        return ((DynamicScraperPipelineStageConfig) config).resolveDynamicXPaths();
    }
}
