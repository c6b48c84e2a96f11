/*
 * Shared helper for the detail templates. It wraps a value in an indented HTML paragraph with an
 * optional bold label and an optional link, and the shorter overloads pass null for the parts they
 * omit.
 */
package com.valsanor.bolt.azdo.service.body.issues.markdown.template;

import com.valsanor.common.utils.StringUtils;
import org.apache.commons.lang3.StringEscapeUtils;

public class BaseTemplate {

    protected String createParagraph(String value){
        return createParagraph(null,value);
    }

    protected String createParagraph(String label, String value){
        return createParagraph(label,value,null);
    }

    /**
     * A blank value yields an empty string whatever the label or URL. Only the URL is escaped
     * here; the label and value go in as given, so callers escape the value first.
     */
    protected String createParagraph(String label,String value, String url){
        if(StringUtils.isBlankOrWhitespace(value)){
            return "";
        }else {
            String valueWithUrl;

            if (StringUtils.isBlankOrWhitespace(url)) {
                valueWithUrl = value;
            } else {
                valueWithUrl = "<a href=\"" + StringEscapeUtils.escapeHtml4(url) + "\">" + value + "</a>";
            }

            return "<p style='margin-left: 20px'>" + wrapLabel(label) + valueWithUrl + "</p>";
        }
    }

    private String wrapLabel(String label) {
        if (label ==null) {
            return "";
        }else{
            return "<b>" + label + ":</b> ";
        }
    }
}
