// Stand-in for the scan engine SDK's result of a pattern task (com.pelsavio.mars.marssdk), which can't be had.
package com.pelsavio.mars.marssdk.scan;

public class PTaskResult {
}
