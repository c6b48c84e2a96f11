/*
 * Holds a data flow's id, creation time, step count, age rating and its input flow as a list of
 * function calls, with a Lombok builder, accessors and toString.
 */
package com.valsanor.bolt.model.sast;

import com.valsanor.bolt.model.Model;

import java.util.Date;
import java.util.List;

import lombok.Builder;
import lombok.Data;
import lombok.ToString;

@Data
@Builder
@ToString
public class SastDataFlow extends Model {

    private String id;
    private Date createdTime;
    private Integer stepsCount;
    private Double ageRating;
    private List<SastFunctionCall> inputFlow;

}
