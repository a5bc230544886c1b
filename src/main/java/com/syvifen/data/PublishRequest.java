/*
 * A request to publish a connector version together with its UI data. Lombok generates the
 * accessors and equality, and it leaves the transient guid out of equals and hashCode.
 */
package com.syvifen.data;

import codec.ValueHolder;

import java.util.UUID;

import lombok.Data;

@Data
public class PublishRequest {
    private transient UUID guid;
    private ConnectorVersion connectorVersion;
    private UIData uiData;
    private UUID basedOnPublishRequestGuid;
    private UUID forkedFromConnectorGuid;

    @Data
    public static class UIData {
        private UUID guid;
        private ValueHolder data;
    }
}
