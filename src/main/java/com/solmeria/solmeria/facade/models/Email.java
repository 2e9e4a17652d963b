/*
 * Email address record. Its integer status reads 1 as validated and 0 as pending; null or other
 * values are neither.
 */
package com.solmeria.solmeria.facade.models;

public class Email extends ResponseObject
{
    public String id;
    public String email;
    public Integer status;

    public Email(String email)
    {
        this.email = email;
    }

    public boolean isValidated()
    {
        return this.status != null && this.status == 1;
    }

    public boolean isPending()
    {
        return this.status != null && this.status == 0;
    }
}
