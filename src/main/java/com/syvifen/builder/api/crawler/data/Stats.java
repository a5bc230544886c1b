/*
 * Holds crawl counters as atomics, so several threads can update them through the getters that
 * @Data generates. The fields are final, so @Data generates no setters and each counter object
 * stays the same for the life of the Stats.
 */
package com.syvifen.builder.api.crawler.data;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Data;

@Data
public class Stats
{
    private final AtomicInteger queue           = new AtomicInteger();
    private final AtomicInteger fetch           = new AtomicInteger();
    private final AtomicInteger convert         = new AtomicInteger();
    private final AtomicInteger failedConvert   = new AtomicInteger();
    private final AtomicInteger failedFetch     = new AtomicInteger();
    private final AtomicInteger error           = new AtomicInteger();
    private final AtomicInteger robots          = new AtomicInteger();
    private final AtomicInteger rows            = new AtomicInteger();

    private final AtomicLong    time            = new AtomicLong();
}
