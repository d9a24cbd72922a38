package jp.wellavio.licenseregister.data;

/**
 * The application key and client key pair passed to NCMB.initialize.
 */
public class NiftyKeysData {
    private String appKey;
    private String clientKey;

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getClientKey() {
        return clientKey;
    }

    public void setClientKey(String clientKey) {
        this.clientKey = clientKey;
    }
}
