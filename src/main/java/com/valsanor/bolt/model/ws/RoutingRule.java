/*
 * One routing rule: a type, a routing key, an operator, a comparison value and extra data, all
 * kept as strings.
 */
package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.Model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class RoutingRule extends Model {

    /**
     * Candidate values for the type field. Nothing here checks the field against them.
     */
    public static final String TYPE_NUM_FILES = "NUM_FILES";
    public static final String TYPE_NUM_LINES_OF_CODE = "NUM_LINES_OF_CODE";

    private String type;
    private String routingKey;
    private String operator;
    private String value;
    private String extraData;


}
