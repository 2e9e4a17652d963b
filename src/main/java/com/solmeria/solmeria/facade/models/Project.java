/*
 * Project record holding a name, API key and secret. initialize has an empty body, so calling it
 * changes nothing.
 */
package com.solmeria.solmeria.facade.models;

public class Project extends ResponseObject
{

    private static final String TAG = "Project"; // @UNUSED
    public static final String PROJECT_FILE = "project.json";

    public Integer id;

    public String name;

    public String api_key;
    public String api_secret;

    public Integer insert_time;

    public static void initialize()
    {
    }
}
