/*
 * Concrete AzdoListContainer of AzdoWorkItemCustomState elements, declaring no members of its own.
 */
package com.valsanor.bolt.azdo.connector.dto;

public class AzdoWorkItemCustomStates extends AzdoListContainer<AzdoWorkItemCustomState> {}
