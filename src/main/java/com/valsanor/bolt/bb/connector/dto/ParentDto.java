/*
 * Declares no fields or methods, so its instances carry no data.
 */
package com.valsanor.bolt.bb.connector.dto;

public class ParentDto {

}
