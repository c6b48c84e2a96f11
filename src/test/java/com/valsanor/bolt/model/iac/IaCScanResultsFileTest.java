package com.valsanor.bolt.model.iac;

import com.google.gson.Gson;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class IaCScanResultsFileTest {

    @Test
    void aScannerResultFileIsReadWithTheScannersNames() {
        String json = "{\"check_type\": \"terraform\", \"results\": {\"failed_checks\": [{\"check_id\": \"CKV_1\","
                + " \"check_name\": \"Ensure encryption\", \"file_path\": \"/main.tf\", \"file_line_range\": [3, 9]}]}}";

        IaCScanResultsFile file = new Gson().fromJson(json, IaCScanResultsFile.class);

        assertEquals("terraform", file.getCheckType());
        IaCCheck check = file.getResults().getFailedChecks()[0];
        assertEquals("Ensure encryption", check.getCheckName());
        assertEquals("/main.tf", check.getFilePath());
        assertEquals(List.of(3, 9), check.getFileLineRange());
    }
}
