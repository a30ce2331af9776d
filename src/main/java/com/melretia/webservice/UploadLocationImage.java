package com.melretia.webservice;

/**
 * The consumer API's upload location image endpoint: URLs through WebConfig.
 */
public class UploadLocationImage extends WebConfig {
}
