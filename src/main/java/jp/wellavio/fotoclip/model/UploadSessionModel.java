package jp.wellavio.fotoclip.model;

/**
 * One pass of the auto-backup worker: the range of uploadContents it added and whether its
 * pass loop has ended.
 */
public class UploadSessionModel {
    private boolean isFinish;
    private int startIdx;
    private int endIdx;

    public UploadSessionModel(boolean isFinish, int startIdx, int endIdx) {
        this.isFinish = isFinish;
        this.startIdx = startIdx;
        this.endIdx = endIdx;
    }

    public boolean isFinish() { return isFinish; }
    public void setIsFinish(boolean isFinish) { this.isFinish = isFinish; }
    public int getStartIdx() { return startIdx; }
    public int getEndIdx() { return endIdx; }
    public void setEndIdx(int endIdx) { this.endIdx = endIdx; }
}
