package com.melretia.webservice;

/**
 * The consumer API's points list endpoint: URLs through WebConfig.
 */
public class PointsList extends WebConfig {
}
