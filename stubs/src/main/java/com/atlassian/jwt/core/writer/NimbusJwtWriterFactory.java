// Code stand-in for the Atlassian JWT library (com.atlassian.jwt, not served by a public registry):
// only the members that the Bitbucket Cloud connector calls. Signing and verification are
// done by com.nimbusds:nimbus-jose-jwt.
package com.atlassian.jwt.core.writer;

import com.atlassian.jwt.SigningAlgorithm;
import com.atlassian.jwt.writer.JwtWriter;
import com.atlassian.jwt.writer.JwtWriterFactory;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.nio.charset.StandardCharsets;

/**
 * Writers that sign with an HMAC shared secret through Nimbus.
 */
public class NimbusJwtWriterFactory implements JwtWriterFactory {

    @Override
    public JwtWriter macSigningWriter(SigningAlgorithm algorithm, String sharedSecret) {
        JWSAlgorithm jwsAlgorithm = JWSAlgorithm.parse(algorithm.name());
        return json -> {
            SignedJWT signedJwt = new SignedJWT(new JWSHeader.Builder(jwsAlgorithm).type(JOSEObjectType.JWT).build(),
                    JWTClaimsSet.parse(json));
            signedJwt.sign(new MACSigner(sharedSecret.getBytes(StandardCharsets.UTF_8)));
            return signedJwt.serialize();
        };
    }
}
