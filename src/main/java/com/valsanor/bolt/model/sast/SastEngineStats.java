/*
 * Counts files and lines as plain ints, which are zero when the builder leaves them unset.
 */
package com.valsanor.bolt.model.sast;

import com.valsanor.bolt.model.Model;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
public class SastEngineStats extends Model {
    private int totalFiles;
    private int totalLines;
}
