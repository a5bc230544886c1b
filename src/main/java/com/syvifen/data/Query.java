package com.syvifen.data;

import lombok.Data;

/**
 * The query behind a data view's results.
 */
@Data
public class Query {
}
