package com.melretia.webserviceretailer;

import com.melretia.webservice.WebConfig;

/**
 * The consumer API's oos sku detail endpoint: URLs through WebConfig.
 */
public class OosSkuDetail extends WebConfig {
}
