package com.melretia.webservice;

/**
 * The consumer API's user home endpoint: URLs through WebConfig.
 */
public class UserHome extends WebConfig {
}
