// Stand-in for the scan engine SDK's start context (com.pelsavio.mars.marssdk), which can't be had.
// The replacement engine uses the pattern and temp folders, domain + path as the URL of the
// pattern server and queryDomain + queryPath (with queryUser) as the URL of the app query server;
// the other values are kept as given.
package com.pelsavio.mars.marssdk.scan;

public class ScanCtx {
    String patternFolder;
    String deviceID;
    String tempFolder;
    int unzipLevel;
    int cloudThreadNum;
    int localThreadNum;
    String script;
    String domain;
    String proxy;
    String path;
    String user;
    String pwd;
    String id;
    int timeout = 30000;
    int retry;
    String queryDomain;
    String queryPath;
    String queryUser;
    String queryPwd;

    public void setPatternFolder(String patternFolder) { this.patternFolder = patternFolder; }
    public void setDeviceID(String deviceID) { this.deviceID = deviceID; }
    public void setTempFolder(String tempFolder) { this.tempFolder = tempFolder; }
    public void setUnzipLevel(int unzipLevel) { this.unzipLevel = unzipLevel; }
    public void setCloudThreadNum(int cloudThreadNum) { this.cloudThreadNum = cloudThreadNum; }
    public void setLocalThreadNum(int localThreadNum) { this.localThreadNum = localThreadNum; }
    public void setScript(String script) { this.script = script; }
    public void setDomain(String domain) { this.domain = domain; }
    public void setProxy(String proxy) { this.proxy = proxy; }
    public void setPath(String path) { this.path = path; }
    public void setUser(String user) { this.user = user; }
    public void setPwd(String pwd) { this.pwd = pwd; }
    public void setId(String id) { this.id = id; }
    public void setTimeout(int timeout) { this.timeout = timeout; }
    public void setRetry(int retry) { this.retry = retry; }
    public void setQueryDomain(String queryDomain) { this.queryDomain = queryDomain; }
    public void setQueryPath(String queryPath) { this.queryPath = queryPath; }
    public void setQueryUser(String queryUser) { this.queryUser = queryUser; }
    public void setQueryPwd(String queryPwd) { this.queryPwd = queryPwd; }
}
