/*
 * Holds the version-check endpoint URL that MainActivity requests when it is created.
 */
package com.lordatra.aartext;

public class Contacts {
    public static String checkUrl = "http://203.0.113.10:8080/dataSystem/interface/httpClient/dataContent?type=getVersion";
}
