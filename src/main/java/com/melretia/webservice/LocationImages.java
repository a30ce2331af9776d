package com.melretia.webservice;

/**
 * The consumer API's location images endpoint: URLs through WebConfig.
 */
public class LocationImages extends WebConfig {
}
