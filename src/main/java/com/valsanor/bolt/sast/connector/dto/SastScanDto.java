/*
 * Holds one scan's id, name, status and message, parent app id, creation time as a string,
 * languages, stats and branch info reached through scm.
 */
package com.valsanor.bolt.sast.connector.dto;

import java.util.List;

import com.valsanor.bolt.sast.connector.dto.v2.SastScanStatsDto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SastScanDto {
  private String id;
  private String name;
  private String status;
  private String message;
  private String parentAppId;
  private String createdTime;
  private List<String> languages;
  private SastScanStatsDto stats;
  private SastScanScmDto scm;
}
