/*
 * Holds the application key in one public static field that any code can reassign.
 */
package com.torraren.bicyclexa.model;

/**
 * 应用密钥
 */
public class AppKeys {

	public static String appKey = "YOUR_APP_KEY";
}
