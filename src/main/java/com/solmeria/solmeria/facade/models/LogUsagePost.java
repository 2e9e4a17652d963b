/*
 * A usage log entry to send for a btcode. access_type, pin_code and puk are optional and default
 * to null.
 */
package com.solmeria.solmeria.facade.models;

import java.util.HashMap;

public class LogUsagePost
{
    public String btcode;
    public long log_time;
    public Integer usage_type;
    public Integer access_type = null;
    public String pin_code = null;
    public String puk = null;

    /**
     * This shorter constructor leaves pin_code and puk null, so toHashMap leaves them out.
     */
    public LogUsagePost(String btcode, long log_time, Integer usage_type)
    {
        this.btcode = btcode;
        this.log_time = log_time;
        this.usage_type = usage_type;
    }

    public LogUsagePost(String btcode, long log_time, Integer usage_type, String pin_code, String puk)
    {
        this.btcode = btcode;
        this.log_time = log_time;
        this.usage_type = usage_type;
        this.pin_code = pin_code;
        this.puk = puk;
    }

    /**
     * Builds string parameters. btcode, log_time and usage_type are always put, and a null
     * usage_type becomes the text null. The optional fields are added only when they are non-null,
     * so unset values are left out rather than sent empty.
     */
    public HashMap<String, String> toHashMap()
    {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("btcode", this.btcode);
        map.put("log_time", String.valueOf(this.log_time));
        map.put("usage_type", String.valueOf(this.usage_type));
        if (this.access_type != null)
        {
            map.put("access_type", String.valueOf(this.access_type));
        }
        if (this.pin_code != null)
        {
            map.put("pin_code", this.pin_code);
        }
        if (this.puk != null)
        {
            map.put("puk", this.puk);
        }

        return map;
    }
}
