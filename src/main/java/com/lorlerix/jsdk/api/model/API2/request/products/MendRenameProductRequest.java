/*
 * Rename request built from a product token and a new name: the token only shapes the path through
 * getPath, and the name alone forms the body.
 */
package com.lorlerix.jsdk.api.model.API2.request.products;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lorlerix.jsdk.api.model.API2.request.common.Api2BaseSingleRequest;
import com.lorlerix.jsdk.api.model.API2.response.common.Api2ResponseWrapper;
import com.lorlerix.jsdk.api.model.API2.response.products.MendProductDto;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

import static com.lorlerix.jsdk.api.model.API2.request.common.Api2Paths.PRODUCT;

/**
 * PUT /api/v2.0/products/{productToken} with body {"name": ...}.
 */
public class MendRenameProductRequest extends Api2BaseSingleRequest<MendProductDto> {

    @JsonIgnore
    private String productToken;
    private String name;

    public MendRenameProductRequest(String productToken, String name) {
        this.productToken = productToken;
        this.name = name;
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.PUT;
    }

    @Override
    public String getPath() {
        // The PRODUCT pattern is filled with the token on every call; String.format inserts it as
        // given, with no encoding or check.
        return String.format(PRODUCT, productToken);
    }

    @Override
    public ParameterizedTypeReference<Api2ResponseWrapper<MendProductDto>> getResponseType() {
        return new ParameterizedTypeReference<Api2ResponseWrapper<MendProductDto>>() {
        };
    }

    public String getName() {
        return name;
    }
}
