/* Stand-in for the AMap search SDK's VisualSearchResult; the stand-in makes no visual searches. */
package com.amap.api.services.poisearch;

public class VisualSearchResult {}
