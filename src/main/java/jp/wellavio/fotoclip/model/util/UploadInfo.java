package jp.wellavio.fotoclip.model.util;

/**
 * A mutable holder pairing a media path with its name; neither value is checked.
 */
public class UploadInfo {
    // Path
    public String path;

    // Name
    public String name;

    /**
     * Constructor
     * @param path path photo/video
     * @param name name photo/video
     */
    public UploadInfo(String path, String name) {
        this.path = path;
        this.name = name;
    }
}
