/*
 * Lombok bean of four flags, each false until set; the class does not enforce any relation between
 * them.
 */
package com.valsanor.bolt.model.settings.repo;

import lombok.Data;

/**
 * Which container traceability labels to add to the repository's Dockerfiles; all off by default.
 */
@Data
public class ImageTracing {

    private boolean enableImageTracingPR;
    private boolean addMendIdentifier;
    private boolean addDockerfilePath;
    private boolean addRepositoryCoordinate;
}
