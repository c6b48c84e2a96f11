/*
 * Data holder for a code insight report, with accessors generated by Lombok.
 */
package com.valsanor.bolt.model.bb;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A Bitbucket Server code insight report; the data list starts empty.
 */
@Getter
@Setter
public class CodeInsightReport {

    private String title;
    private String reporter;
    private String logoUrl;
    /**
     * A CodeInsightResults value.
     */
    private String result;
    private String details;
    private List<InformationField> data = new ArrayList<>();

    /**
     * Only the title, reporter and logo URL are set here. result and details stay null until set,
     * and data starts as an empty mutable list.
     */
    public CodeInsightReport(String title, String reporter, String logoUrl) {
        this.title = title;
        this.reporter = reporter;
        this.logoUrl = logoUrl;
    }
}
