package com.valsanor.bolt.gls.connector.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * A group as listed among merge request approvers; no member is read here.
 */
@Getter
@Setter
public class GroupDto {

}
