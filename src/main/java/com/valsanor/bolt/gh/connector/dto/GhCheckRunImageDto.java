package com.valsanor.bolt.gh.connector.dto;

import lombok.Data;

/**
 * One image of a check run output.
 */
@Data
public class GhCheckRunImageDto {

    private String alt;
    private String image_url;
    private String caption;
}
