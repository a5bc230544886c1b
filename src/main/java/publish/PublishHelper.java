package publish;

import codec.ValueHolder;

import com.syvifen.builder.data.Mode;
import com.syvifen.builder.data.ResultField;
import com.syvifen.builder.data.UncompiledWebQueryBrowserAction;
import com.syvifen.builder.data.WebQueryUncompiledConfiguration;
import com.syvifen.data.ConnectorVersion;
import com.syvifen.data.DataView;
import com.syvifen.data.Page;
import com.syvifen.data.PublishRequest;
import com.syvifen.publish.utils.data.Credentials;
import com.syvifen.scraper.data.DataType;
import com.syvifen.scraper.data.WebQueryConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import types.TypeResolver;

/**
 * Turns an uncompiled configuration into what is published and shown of it: its schema (inputs and
 * outputs), a data view, a publish request and the text of its .io file.
 */
public class PublishHelper {

    /** A configuration needs a login when it has recorded login steps; null needs none. */
    public static boolean requiresLogin(WebQueryUncompiledConfiguration uc) {
        // A null list and an empty list both mean no login is needed.
        return uc != null && uc.getLoginBrowserActions() != null && !uc.getLoginBrowserActions().isEmpty();
    }

    /**
     * Inputs: the recorded actions' inputs, then the URL-pattern fields; outputs: the result fields.
     * Unknown types count as STRING.
     */
    public static ConnectorVersion.Schema createSchema(WebQueryUncompiledConfiguration uc, UUID guid) {
        ConnectorVersion.Schema schema = new ConnectorVersion.Schema();
        schema.setGuid(guid);
        // Insertion order is kept and names are unique: the first occurrence of a name fixes its
        // type, so an action input hides a URL-pattern field of the same name.
        Map<String, ConnectorVersion.IO> inputs = new LinkedHashMap<>();
        if (uc.getBrowserActions() != null) {
            for (UncompiledWebQueryBrowserAction action : uc.getBrowserActions()) {
                // Actions without an input name add nothing.
                if (action.getInput() != null && !inputs.containsKey(action.getInput())) {
                    inputs.put(action.getInput(), new ConnectorVersion.IO(action.getInput(), typeOf(action.getInputType()), null, action.getDomain()));
                }
            }
        }
        // URL-pattern fields count only while the configuration is in URL-pattern mode; otherwise
        // they are ignored.
        if (uc.isUrlPattern() && uc.getUrlPatternFields() != null) {
            for (ResultField field : uc.getUrlPatternFields()) {
                if (!inputs.containsKey(field.getProperty())) {
                    inputs.put(field.getProperty(), io(field));
                }
            }
        }
        // Outputs keep the order of the result fields and are not deduplicated.
        List<ConnectorVersion.IO> outputs = new ArrayList<>();
        if (uc.getResultFields() != null) {
            for (ResultField field : uc.getResultFields()) {
                outputs.add(io(field));
            }
        }
        schema.setInputProperties(new ArrayList<>(inputs.values()));
        schema.setOutputProperties(outputs);
        return schema;
    }

    private static ConnectorVersion.IO io(ResultField field) {
        // Fields carry their default value and no domain; action inputs carry the reverse: a
        // domain and no default.
        return new ConnectorVersion.IO(field.getProperty(), typeOf(field.getType()), field.getDefaultValue(), null);
    }

    private static DataType.Type typeOf(String name) {
        DataType.Type type = TypeResolver.resolve(name);
        // A type that TypeResolver cannot resolve becomes STRING, so the schema never holds a null
        // type.
        return type == null ? DataType.Type.STRING : type;
    }

    /** One tile of the configuration's kind, its schema under the connector guid, no pages yet. */
    public static DataView makeView(WebQueryUncompiledConfiguration uc, Credentials credentials) {
        DataView.DataTile tile = new DataView.DataTile();
        // Any other mode, including null, gives an EXTRACTOR tile.
        tile.setType(uc.getMode() == Mode.CONNECTOR ? DataView.DataTileType.CONNECTOR
                : uc.getMode() == Mode.CRAWLER ? DataView.DataTileType.CRAWLER : DataView.DataTileType.EXTRACTOR);
        tile.setUnlocked(true);
        Map<UUID, ConnectorVersion.Schema> schemas = new HashMap<>();
        schemas.put(uc.getConnectorGuid(), createSchema(uc, uc.getConnectorGuid()));
        tile.setSchemas(schemas);
        DataView.QueryResult result = new DataView.QueryResult();
        result.setEnabled(true);
        // The result list and its page list are immutable; replace them rather than adding to
        // them.
        result.setPages(Collections.<Page>emptyList());
        tile.setResults(Collections.singletonList(result));
        // Without credentials the tile's settings stay unset, not empty.
        if (credentials != null) {
            Map<String, Object> settings = new HashMap<>();
            settings.put("credentials", credentials);
            tile.setSettings(settings);
        }
        DataView view = new DataView();
        view.setTiles(Collections.singletonList(tile));
        return view;
    }

    /**
     * The connector version (schema and compiled configuration) and the wizard data (the uncompiled
     * configuration). The credentials never go into the request; encrypted requests are keyed by
     * them ({@link PublishRequestFactory}).
     */
    public static PublishRequest createPublishRequest(WebQueryUncompiledConfiguration uc, WebQueryConfiguration configuration, Credentials credentials) {
        ConnectorVersion version = new ConnectorVersion();
        version.setSchema(createSchema(uc, uc.getConnectorGuid()));
        ConnectorVersion.ConnectorVersionRuntimeConfiguration runtime = new ConnectorVersion.ConnectorVersionRuntimeConfiguration();
        runtime.setConfiguration(configuration);
        version.setRuntimeConfiguration(runtime);
        PublishRequest.UIData uiData = new PublishRequest.UIData();
        uiData.setData(new ValueHolder(uc));
        PublishRequest request = new PublishRequest();
        request.setConnectorVersion(version);
        request.setUiData(uiData);
        request.setForkedFromConnectorGuid(uc.getForkedFromConnectorGuid());
        return request;
    }

    /** The text of the configuration's .io file ({@link encoding.IoFileEncoder}). */
    public static Object toIOFile(WebQueryUncompiledConfiguration uc) {
        // Always a String; the encoded bytes are read back as UTF-8.
        return new String(encoding.IoFileEncoder.encode(uc), java.nio.charset.StandardCharsets.UTF_8);
    }
}
