/*
 * Model with no fields, used as the element type of CheckRunOutput's images.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.Model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CheckRunImage extends Model {
}
