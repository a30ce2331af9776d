package com.melretia.webservice;

/**
 * The consumer API's survey question endpoint: URLs through WebConfig.
 */
public class SurveyQuestion extends WebConfig {
}
