/*
 * Maps the JSON keys of one check onto Java fields through Gson's @SerializedName; fields missing
 * from the JSON stay null.
 */
package com.valsanor.bolt.model.iac;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One check of an IaC scan result file, with the names the scanner writes.
 */
@Getter
@Setter
public class IaCCheck {

    @SerializedName("check_name")
    private String checkName;
    @SerializedName("file_path")
    private String filePath;
    @SerializedName("file_line_range")
    private List<Integer> fileLineRange;
}
