package com.melretia.webservice;

/**
 * The consumer API's location search endpoint: URLs through WebConfig.
 */
public class LocationSearch extends WebConfig {
}
