/*
 * A code insight report preset with a fixed title, reporter name and logo URL, all handed to the
 * CodeInsightReport constructor.
 */
package com.valsanor.bolt.model.bb;

public class LorlerixCodeInsightReport extends CodeInsightReport {

    public LorlerixCodeInsightReport() {
        super("Mend Security",
                "Mend",
                "https://s3.amazonaws.com/wss-public/bitbucketImages/companyLogo_small.png");
    }
}
