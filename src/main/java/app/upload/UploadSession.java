/*
 * Mutable state for one upload: the UploadTask it runs, its status and error text, retry count and
 * priority, boundary string and server address, and progress values such as offset, bytes sent,
 * chunk size and done and total counts. It carries no logic, and nothing ties the counters
 * together, so callers must keep them consistent themselves, for example doneCount against
 * totalCount. The completed, paused, resumable and cancelled flags start false, and the numbers
 * start at 0.
 */
package app.upload;

/**
 * 上传会话
 */
public class UploadSession {

    /**
     * Stays null until setTask runs, and getTask returns the same reference that was last set.
     */
    private UploadTask task;

    /**
     * 上传状态
     */
    private String status;

    /**
     * 已重试次数
     */
    private int retryCount;

    /**
     * 优先级
     */
    private int priority;

    /**
     * Mime 类型
     */
    private String mimeType;

    /**
     * 错误信息
     */
    private String errorMessage;

    /**
     * 服务器地址
     */
    private String serverUrl;

    /**
     * 边界字符串
     */
    private String boundary;

    /**
     * 当前上传偏移
     */
    private int offset;

    /**
     * 是否已完成
     */
    private boolean completed;

    /**
     * 分块大小
     */
    private int chunkSize;

    /**
     * 总数
     */
    private int totalCount;

    /**
     * 已完成数量
     */
    private int doneCount;

    private boolean resumable;

    private boolean paused;


    private boolean cancelled;

    /**
     * offset and bytesSent are int, so neither can exceed Integer.MAX_VALUE, and their setters
     * accept any value, negatives included.
     */
    private int bytesSent;

    private String label;

    private String note;

    private String title;

    private String description;


    public void setBoundary(String boundary) {
        this.boundary = boundary;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Zero and negative sizes are stored unchecked, so any caller that divides by chunkSize must
     * guard against zero itself.
     */
    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setDoneCount(int doneCount) {
        this.doneCount = doneCount;
    }

    public String getStatus() {
        return status;
    }


    public int getRetryCount() {
        return retryCount;
    }

    public UploadTask getTask() {
        return task;
    }


    public int getPriority() {
        return priority;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getBoundary() {
        return boundary;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * Autoboxes the primitive field, so the result is never null and reads false until
     * setCompleted(true).
     */
    public Boolean isCompleted() {
        return completed;
    }


    public int getChunkSize() {
        return chunkSize;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getDoneCount() {
        return doneCount;
    }

    public boolean isResumable() {
        return resumable;
    }

    public boolean isPaused() {
        return paused;
    }


    /**
     * Status is free text, and no set of allowed values is enforced here.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setBytesSent(int bytesSent) {
        this.bytesSent = bytesSent;
    }

    public int getBytesSent() {
        return bytesSent;
    }

    /**
     * Stores the count as given, so raising it on each retry is up to the caller.
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setTask(UploadTask task) {
        this.task = task;
    }

    public void setResumable(boolean resumable) {
        this.resumable = resumable;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
