/*
 * Carries credential maps keyed by domain, plus a cookie list, with Lombok-generated accessors and
 * both constructors.
 */
package com.syvifen.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class AdditionalInput {
    private Map<String, Map<String, String>> domainCredentials;
    private List<String> cookies;

    public void addCredentials(String domain, Map<String, String> credentials) {
        // The map starts null after the no-args constructor, so it is created on first add;
        // re-adding a domain replaces its earlier map.
        if (this.domainCredentials == null) {
            this.domainCredentials = new HashMap<>();
        }

        this.domainCredentials.put(domain, credentials);
    }
}
