/*
 * Stand-in for the Amazon In-App Purchasing API v2 model: what the app did with a receipt.
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult { FULFILLED, UNAVAILABLE }
