/*
 * Holds a username, password and domain; Lombok adds accessors plus empty and all-fields
 * constructors, in field order.
 */
package com.syvifen.publish.utils.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class Credentials {

    private String username;
    private String password;
    private String domain;

}
