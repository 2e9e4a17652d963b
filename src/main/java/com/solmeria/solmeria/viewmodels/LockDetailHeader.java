/*
 * Plain holder of five public strings: title, subtitle, status, role and location.
 */
package com.solmeria.solmeria.viewmodels;

public class LockDetailHeader {
    public String title;
    public String subtitle;
    public String status;
    public String role;
    public String location;
}
