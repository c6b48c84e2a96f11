/*
 * Lombok-backed request body that carries several annotations in a single list.
 */
package com.valsanor.bolt.bb.connector.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of the Code Insights annotations request.
 */
@Getter
@Setter
public class AnnotationsDto {

    private List<AnnotationDto> annotations;
}
