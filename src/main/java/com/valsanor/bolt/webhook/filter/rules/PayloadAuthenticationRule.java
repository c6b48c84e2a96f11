/*
 * Checks a webhook payload's signature. It computes an HMAC of the payload with the configured
 * secret through ChecksumCalculator and compares it, ignoring case, with the value carried in the
 * signature header. A mismatch, a malformed header or a failure to compute the HMAC all give
 * false, and the rule is flagged to stop on failure but not on success.
 */
package com.valsanor.bolt.webhook.filter.rules;

import com.valsanor.bolt.webhook.filter.metadata.Metadata;
import com.valsanor.bolt.webhook.filter.metadata.PayloadMetadata;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.utils.ChecksumCalculator;
import com.valsanor.common.utils.StringUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public class PayloadAuthenticationRule extends BaseRule{

    private static String RULE_NAME = "Payload Authentication";
    private Logger logger;
    private String payloadSecret;
    public PayloadAuthenticationRule(int priority, String payloadSecret, Logger logger) {
        super(priority, RULE_NAME);
        this.logger = logger;
        this.payloadSecret = payloadSecret;
    }

    @Override
    public boolean isStopOnRuleSuccess() {
        return false;
    }

    @Override
    public boolean isStopOnRuleFailure() {
        return true;
    }

    @Override
    public Class getRuleMetadata() {
        return PayloadMetadata.class;
    }

    @Override
    public boolean applyRule(Metadata metadata) {
        PayloadMetadata payloadMetadata = (PayloadMetadata)metadata;
        boolean isToScan = false;
        try {
            String calculatedHmac = ChecksumCalculator.calculateRFC2104HMAC(payloadMetadata.getPayload(), this.payloadSecret);
            String hmac = getHmacFromHeaderMsg(payloadMetadata.getPayloadHmac());
            isToScan = StringUtils.equalsIgnoreCaseInConstantTime(calculatedHmac, hmac);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            logger.warn(metadata.getLogContext(), "Unable to calculate Hmac for GH payload " + e.getMessage());
        }
        return isToScan;
    }

    private String getHmacFromHeaderMsg(String hmacHeaderMsg) {
        // the header has the format "<algorithm>=<HmacCalculation>", we need to pull out the hmac
        String[] split = hmacHeaderMsg.split("=");
        if(split.length != 2 || StringUtils.isBlank(split[1])){
            // return a dummy HMAC so the verification fails
            return "fakeHmacValue";
        }
        return split[1];
    }
}
