/*
 * Response type of the product rename request; it holds only the inherited uuid.
 */
package com.lorlerix.jsdk.api.model.API2.response.products;

import com.lorlerix.jsdk.api.model.API2.response.common.MendEntityDto;

public class MendProductDto extends MendEntityDto {
}
