/*
 * Lists three startup features, with All as a value beside CollectLog and DumpInfo.
 */
package com.pelsavio.tmmssuite.supporttool.bean;

public enum StartupFeature {
	CollectLog, DumpInfo, All
}
