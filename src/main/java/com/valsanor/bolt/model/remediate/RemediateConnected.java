/*
 * A Lombok @Data record; connected is false when it is never set.
 */
package com.valsanor.bolt.model.remediate;

import lombok.Data;

/**
 * The remediate server's answer to "/controller-connected".
 */
@Data
public class RemediateConnected {

    private boolean connected;
}
