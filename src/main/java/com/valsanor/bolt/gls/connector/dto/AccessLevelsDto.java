package com.valsanor.bolt.gls.connector.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * Access levels of a protected branch or tag; no member is read here.
 */
@Getter
@Setter
public class AccessLevelsDto {

}
