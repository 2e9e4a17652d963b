/*
 * Server response carrying a peripheral's secret code, which toString prints in a braces form.
 */
package com.solmeria.solmeria.facade.models;

public class PeripheralSecret extends ResponseObject {

    public String secret_code;




    @Override
    public String toString()
    {
        return "{secret_code : '" + secret_code + "'}";
    }
}
