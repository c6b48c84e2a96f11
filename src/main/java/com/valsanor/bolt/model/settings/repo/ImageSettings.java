/*
 * Wraps the image tracing options; the nested object is created up front, so getImageTracing is
 * not null unless it is replaced.
 */
package com.valsanor.bolt.model.settings.repo;

import lombok.Data;

@Data
public class ImageSettings {

    private ImageTracing imageTracing = new ImageTracing();
}
