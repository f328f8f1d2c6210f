// Stand-in for the Amazon Appstore's product data answer, which the service ignores.
package com.amazon.device.iap.model;

public class ProductDataResponse {
}
