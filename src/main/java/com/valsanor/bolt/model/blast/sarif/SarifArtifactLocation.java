package com.valsanor.bolt.model.blast.sarif;

/**
 * The artifactLocation of a SARIF physical location.
 */
public class SarifArtifactLocation
{
}
