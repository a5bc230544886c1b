/*
 * Describes a view as a list of tiles. Each tile has a type, an unlock flag, free-form settings,
 * its schemas keyed by UUID and its query results. Each result pairs a query with an enabled flag,
 * a name and its pages.
 */
package com.syvifen.data;

import lombok.Data;

import java.util.List;
import java.util.Map;
import java.util.UUID;

@Data
public class DataView {

    private List<DataTile> tiles;

    @Data
    public static class DataTile {
        private String name;
        private DataTileType type;
        private boolean unlocked;
        private Map<UUID, ConnectorVersion.Schema> schemas;
        private List<QueryResult> results;
        private Map<String, Object> settings;
    }

    @Data
    public static class QueryResult {
        private Query query;
        private boolean enabled;
        private String name;
        private List<Page> pages;
    }

    public enum DataTileType {
        EXTRACTOR,
        CONNECTOR,
        CRAWLER,
        MIX,
        STATIC,
        DATASET,
        API
    }
}
