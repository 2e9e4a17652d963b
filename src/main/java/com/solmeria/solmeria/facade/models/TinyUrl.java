/*
 * Response model that carries one url string on top of the ResponseObject fields.
 */
package com.solmeria.solmeria.facade.models;

public class TinyUrl extends ResponseObject{

    public String url;
}
