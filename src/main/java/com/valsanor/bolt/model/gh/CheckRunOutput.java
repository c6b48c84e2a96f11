/*
 * Output of a check run, with Lombok accessors. The annotations and images lists start null, not
 * empty.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.Model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CheckRunOutput extends Model {

    private String title;
    private String summary;
    private String text;
    private List<CheckRunAnnotation> annotations;
    private List<CheckRunImage> images;
}
