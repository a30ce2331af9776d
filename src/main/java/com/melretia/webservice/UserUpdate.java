package com.melretia.webservice;

/**
 * The consumer API's user update endpoint: URLs through WebConfig.
 */
public class UserUpdate extends WebConfig {
}
