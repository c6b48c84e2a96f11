/*
 * Gson serialization names map externalId and annotationType to snake_case JSON keys; the other
 * fields keep their own names.
 */
package com.valsanor.bolt.bbc.connector.dto;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * One annotation of a code insight report. Every annotation the app sends is a vulnerability.
 */
@Data
public class AnnotationDto
{
    @SerializedName( "external_id" )
    private String externalId;
    @SerializedName( "annotation_type" )
    private String annotationType = "VULNERABILITY";
    private String path;
    private String summary;
    private String details;
    private String severity;
    private String link;
}
