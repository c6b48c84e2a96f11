package com.valsanor.bolt.model;

/**
 * Base of every model class that the mappers, queues and webhook events pass around.
 */
public class Model {
}
