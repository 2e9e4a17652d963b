/*
 * Server response that returns a single Peripheral record.
 */
package com.solmeria.solmeria.facade.models;

public class ENTRPostResponseObject extends ResponseObject
{
    public Peripheral peripheral;
}
