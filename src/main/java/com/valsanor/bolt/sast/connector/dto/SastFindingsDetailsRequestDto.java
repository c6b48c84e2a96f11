/*
 * Holds a list of finding snapshot ids, which can be set through the all-arguments constructor or
 * the setter.
 */
package com.valsanor.bolt.sast.connector.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class SastFindingsDetailsRequestDto {
    private List<String> findingSnapshotIds;
}
