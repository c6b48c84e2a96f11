/*
 * The value is an Object, so numbers and text both fit; the constructor arguments run title, type,
 * value.
 */
package com.valsanor.bolt.bbc.connector.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One data field of a code insight report: its title, type (e.g. NUMBER) and value.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReportDataDto
{
    private String title;
    private String type;
    private Object value;
}
