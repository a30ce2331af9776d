package com.melretia.webserviceretailer;

import com.melretia.webservice.WebConfig;

/**
 * The consumer API's info get leader board endpoint: URLs through WebConfig.
 */
public class InfoGetLeaderBoard extends WebConfig {
}
